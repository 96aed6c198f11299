package com.bytedance.applog.devtools

class StatsUpdater(val listener: StatsListener) : () -> Unit {

    override fun invoke() {
        val entry = listener.owner.floatingEntry ?: return
        val events = EventQueue.instance.events
        val total = events.size
        entry.eventCount = total
        val uploadedList = mutableListOf<LogEntry>()
        for (event in events) {
            if (event.progress == EventStatus.UPLOADED) {
                uploadedList.add(event)
            }
        }
        // With no events, total is 0 and 0f / 0 gives NaN instead of throwing. For example, 3 of 4
        // uploaded gives 0.75.
        entry.uploadRate = uploadedList.size * 1f / total

        if (DevToolsConfig.entryDisplayMode == 1) {
            val recentEvents = EventQueue.instance.getRecentEvents(DevToolsConfig.entryEventCount)
            listener.owner.entryEvents?.setData(recentEvents)
        }
    }

}
