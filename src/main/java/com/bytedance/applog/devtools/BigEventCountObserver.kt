/*
 * Observes the filtered event list and, through the stat item's throttler, sets the big-event tip
 * to the number of distinct event names among entries whose JSON text is longer than
 * minSizeFilter.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

class BigEventCountObserver : Observer<List<LogEntry>> {
    override fun onChanged(value: List<LogEntry>?) {
        BigEventStatItem.instance.throttler.runDelayed {
            // For example, entries above the limit named a, a and b group into {a=2, b=1}, so the
            // tip reads "2类".
            BigEventStatItem.instance.setTip(
                value!!.filter { it.jsonText.length > BigEventStatItem.minSizeFilter }.groupingBy {
                    it.eventName
                }.eachCount().size.let {
                    "${it}类"
                }
            )
        }
    }

    companion object {
        @JvmField
        val instance = BigEventCountObserver()
    }
}
