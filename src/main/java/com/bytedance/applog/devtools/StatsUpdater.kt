/*
 * Updates the floating button's total event count and uploaded ratio from all logged events. When
 * the floating list is enabled, it also feeds the panel the most recent events.
 */
package com.bytedance.applog.devtools

class StatsUpdater(val owner: FloatingButtonManager) : () -> Unit {

    override fun invoke() {
        // Without a floating button nothing is updated, the panel list included.
        val entry = owner.floatButton ?: return
        val events = EventLogViewModel.getInstance().events
        val total = events.size
        entry.setEventCount(total)
        val uploadedList = mutableListOf<LogEntry>()
        for (event in events) {
            if (event.progress == EventStatus.UPLOADED) {
                uploadedList.add(event)
            }
        }
        // For example, 3 uploaded out of 12 events gives 0.25.
        entry.setUploadRate(uploadedList.size * 1f / total)

        // Only the value 1 shows the panel list, and its length comes from floatingEventListSize.
        if (DevToolsConfig.floatingEventListVisible == 1) {
            val recentEvents = EventLogViewModel.getInstance().getRecentEvents(DevToolsConfig.floatingEventListSize)
            owner.panelView?.setData(recentEvents)
        }
    }

}
