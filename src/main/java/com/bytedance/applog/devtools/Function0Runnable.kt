/*
 * Adapts a Kotlin no-arg lambda into a Runnable, e.g. for Handler posts.
 */
package com.bytedance.applog.devtools

class Function0Runnable(
    private val r: () -> Unit
) : Runnable {
    override fun run() {
        r()
    }
}
