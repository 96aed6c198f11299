package com.bytedance.applog.devtools

/**
 * Told the scanned text of a session, or null when the scan ended without one.
 */
interface ScanResultCallback {
    /**
     * sessionId tells which request the result belongs to.
     */
    fun onResult(sessionId: Int, result: String?)
}
