/*
 * When invoked, shows the queue's current size in the page tip. ConcurrentLinkedQueue.size walks
 * the whole queue, so its cost grows with the queue's length.
 */
package com.bytedance.applog.devtools

import java.util.concurrent.ConcurrentLinkedQueue

internal class QueueSizeAction(private val owner: DevToolsPage,
                               private val queue: ConcurrentLinkedQueue<*>) :
    () -> Unit {
    override fun invoke() {
        owner.setTip("${queue.size}条")
    }
}
