/*
 * Chooses how many recent events the floating list shows, storing the choice locally, applying it
 * and reporting it.
 */
package com.bytedance.applog.devtools

internal class FloatingEventsSetting(count: Int, items: List<String>)
: SelectionItem("悬浮显示最新埋点数", count.toString(), items){

    override fun onSelect(v: String) {
        // Every item must be an integer string, because toInt throws otherwise.
        DevToolsConfig.floatingEventListSize = v.toInt()
        LocalStore.putInt("floating_event_list_size", DevToolsConfig.floatingEventListSize)
        this.selectedValue = v

        // Replays the current filtered events so the floating list resizes at once.
        FloatingButtonManager.getInstance().heightObserver.onChanged(
            EventLogViewModel.getInstance().filteredEvents.value)

        EventBuilder("settings")
            .put("floating_events_number", v)
            .report()
    }
}
