/*
 * Runs on the main thread with a log list. It sets the page's flag when any entry has level 4,
 * refreshes the row only when the flag changes, and shows the entry count.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.LogInfo

class LogLevelUpdateAction(
    private val owner: DevToolsPage,
    private val logs: List<LogInfo>
) : () -> Unit {

    override fun invoke() {
        // the item is flagged when any entry has level 4
        val shown = logs.any { it.level == 4 }
        if (owner.shown != shown) {
            owner.shown = shown
            owner.adaptor?.refreshItem(owner)
        }
        owner.setTip("${logs.size}条")
    }
}
