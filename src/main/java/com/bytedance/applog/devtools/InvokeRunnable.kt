/*
 * Adapts a Kotlin lambda so it can be posted as a Runnable.
 */
package com.bytedance.applog.devtools

class InvokeRunnable(private val action: () -> Unit) : Runnable {
    override fun run() {
        action()
    }
}
