package com.bytedance.applog.devtools

/**
 * Returns true when it consumed the scanned text, which stops later handlers.
 */
interface ScanResultHandler {
    /**
     * Called with the scanned text.
     */
    fun handle(result: String): Boolean
}
