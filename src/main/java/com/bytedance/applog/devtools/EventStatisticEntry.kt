/*
 * Console entry whose tip shows how many distinct event names the filtered events hold; creating
 * its view opens the statistics panel.
 */
package com.bytedance.applog.devtools

import android.view.View

class EventStatisticEntry : DevToolsPage(R.drawable.applog_devtools_console_item_icon_event_stat, "事件统计") {
    override fun onAttach() {
        val viewModel = EventLogViewModel.getInstance()
        viewModel.filteredEvents.observeForever {
            throttler.runDelayed {
                // Distinct names are counted, so events named a, a, b give 2, shown as 2类.
                val num = it.groupingBy {
                    it.eventName
                }.eachCount().size
                setTip("${num}类")
            }
        }
    }

    override fun onCreateView(view: View) {
        EventStatisticPage().show()
    }
}
