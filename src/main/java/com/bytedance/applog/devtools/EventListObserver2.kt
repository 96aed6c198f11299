package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.EventFragment

internal class EventListObserver2<T>(
    private val fragment: EventFragment,
    private val adapter: EventListAdapter
) : Observer<List<EventRecord>> {
    /**
     * All counters are recomputed from the full list on every change.
     */
    override fun onChanged(events: List<EventRecord>) {
        var zxSuccess = 0
        var dbSuccess = 0
        var warning = 0
        for (event in events) {
            // `UPLOADED` counts only as uploaded. Other states at or past `DB_SAVED` count as
            // stored, which relies on the ordering of `EventState`.
            if (event.progress == EventState.UPLOADED) {
                zxSuccess += 1
            } else if (event.progress >= EventState.DB_SAVED) {
                dbSuccess += 1
            }
            // Warnings are counted regardless of progress, so an event can add to two counters.
            if (event.paramCount > 0) {
                warning += 1
            }
        }
        val filterInput = EventFragment.getKeywordInput(fragment)
        adapter.items = events
        adapter.filterInput = filterInput
        // The whole list is rebound because `items` was swapped.
        adapter.notifyDataSetChanged()
        fragment.eventTotalNum.setNum(events.size)
        fragment.eventSuccessNum.setNum(zxSuccess)
        fragment.eventWarningNum.setNum(warning)
        fragment.eventInDbNum.setNum(dbSuccess)
    }
}
