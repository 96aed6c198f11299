package com.bytedance.applog.devtools

class FloatingEventsSetting(count: Int, items: List<String>)
: SelectionItem("悬浮显示最新埋点数", count.toString(), items){

    override fun onSelect(v: String) {
        // Throws NumberFormatException if the chosen item is not an integer string, before any
        // state changes.
        FloatingEventsConfig.capacity.update(v.toInt())
        this.selectedValue = v

        // Re-feeds the current filtered list so the floating count picks up the new capacity right
        // away.
        DevToolsCore.instance.get().eventCountLive.onChanged(
            EventLogViewModel.get().filteredEvents.value)

        EventBuilder("settings")
            .put("floating_events_number", v)
            .send()
    }
}
