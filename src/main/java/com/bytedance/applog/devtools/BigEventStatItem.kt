/*
 * Provides the console entry for large events. On attach it loads the size limit from LocalStore,
 * defaulting to 10 * 1024, and starts observing the filtered event list with the shared
 * BigEventCountObserver. Opening the entry shows a BigEventPage whose callback reloads the limit
 * and recounts the current list. The limit sits in the companion, so the item and the observer
 * read the same value.
 */
package com.bytedance.applog.devtools

import android.view.View

class BigEventStatItem : DevToolsPage(
    iconResId = R.drawable.applog_devtools_console_item_icon_big_event_stat,
    title = "大体积事件"
) {

    override fun onAttach() {
        if (context != null) {
            minSizeFilter = LocalStore.getLong("big_event_size_filter_min", 10 * 1024L)
        }
        EventLogViewModel.getInstance().filteredEvents.observeForever(eventsObserver)
    }

    override fun onCreateView(view: View) {
        val panel = BigEventPage().apply {
            show(PanelCallback {
                // 面板回调时重新读取大体积事件筛选大小并刷新统计
                if (instance.context != null) {
                    minSizeFilter = LocalStore.getLong("big_event_size_filter_min", 10 * 1024L)
                }
                // Calls the observer directly so the tip reflects the new limit without waiting
                // for the event list to change.
                eventsObserver.onChanged(
                    EventLogViewModel.getInstance().filteredEvents.value
                )
            })
        }
    }

    companion object {
        @JvmField
        val instance = BigEventStatItem()

        /**
         * The comparison is strict, so an entry whose JSON text is exactly this many characters
         * long is not counted.
         */
        var minSizeFilter = 10 * 1024L

        @JvmField
        val eventsObserver = BigEventCountObserver.instance
    }
}
