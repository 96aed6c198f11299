package com.bytedance.applog.devtools

import android.app.Activity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * One scan started from `activity`; the capture screen reports back through `callbacks` with
 * this request's session id.
 */
class ScanRequest(val activity: Activity) {
    var captureClass: Class<out Activity>? = null
    /**
     * The counter starts at 0 and is incremented first, so ids start at 1 and 0 never matches a
     * request.
     */
    val sessionId = AtomicInteger(sessionCounter.incrementAndGet())
    /**
     * Free-form values attached to the scan.
     */
    val extras = mutableMapOf<String, Any>()
    val requestCode = 0x0000c0de

    companion object {
        /**
         * Shared by every request, so session ids are unique within the process.
         */
        private val sessionCounter = AtomicInteger()

        /**
         * A callback removes itself while the list is being iterated, hence copy-on-write.
         */
        val callbacks = CopyOnWriteArrayList<ScanResultCallback>()
    }
}
