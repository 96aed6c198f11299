/*
 * Debounces actions: each call cancels any pending one and schedules the new one after delayMs.
 */
package com.bytedance.applog.devtools

import android.os.Handler

class DelayedRunner(
    private val delayMs: Long
) {
    private val handler = Handler()

    fun runDelayed(r: () -> Unit) {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed(Function0Runnable(r), delayMs)
    }
}
