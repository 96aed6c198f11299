/*
 * Applying a chosen cache limit sets DevToolsConfig.cacheEventMaxNum, persists it, marks the
 * option selected, and reports a settings event.
 */
package com.bytedance.applog.devtools

class CacheLimitItem(
    initValue: String,
    items: List<String>
) : SelectionItem("缓存事件数上限", initValue, items) {

    override fun onSelect(item: String) {
        // "不限" maps to Int.MAX_VALUE. Every other option must parse as an Int, or toInt throws.
        DevToolsConfig.cacheEventMaxNum = if (item == "不限") {
            Int.MAX_VALUE
        } else {
            item.toInt()
        }
        LocalStore.putInt("cache_event_max_num", DevToolsConfig.cacheEventMaxNum)
        selectedValue = item
        EventBuilder("settings").apply {
            params.put("cache_event_max_num", item)
        }.report()
    }

}
