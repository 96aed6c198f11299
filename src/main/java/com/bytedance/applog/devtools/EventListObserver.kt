package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.EventFragment

internal class EventListObserver(
    private val fragment: EventFragment,
    private val adapter: EventListAdapter
) : Observer<List<LogEntry>> {
    /**
     * All counters are recomputed from the full list on every change.
     */
    override fun onChanged(events: List<LogEntry>) {
        var uploaded = 0
        var dbSuccess = 0
        var warning = 0
        for (event in events) {
            // `UPLOADED` counts only as uploaded. Other states at or past `DB_SAVED` count as
            // stored, which relies on the ordering of `EventStatus`.
            if (event.progress == EventStatus.UPLOADED) {
                uploaded += 1
            } else if (event.progress >= EventStatus.DB_SAVED) {
                dbSuccess += 1
            }
            // Warnings are counted regardless of progress, so an event can add to two counters.
            if (event.paramCount > 0) {
                warning += 1
            }
        }
        adapter.items = events
        adapter.filterInput = fragment.keyword
        // The whole list is rebound because `items` was swapped.
        adapter.notifyDataSetChanged()
        fragment.totalNumText.setNum(events.size)
        fragment.successNumText.setNum(uploaded)
        fragment.warningNumText.setNum(warning)
        fragment.dbNumText.setNum(dbSuccess)
    }
}
