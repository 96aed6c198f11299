/*
 * Whenever the ignored-events queue changes, tells the owning view model to recompute its filtered
 * events, then saves each event's string form as a set in shared preferences. Duplicate strings
 * collapse, and nothing is saved when prefs is null.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import java.util.concurrent.ConcurrentLinkedQueue

class IgnoredEventsObserver(val owner: EventLogViewModel): Observer<ConcurrentLinkedQueue<IgnoredEvent>> {
    override fun onChanged(value: ConcurrentLinkedQueue<IgnoredEvent>) {
        owner.refreshFilteredEvents()

        // Persist the current ignored events so they survive restarts
        LocalStore.prefs?.edit()?.putStringSet(
            "\$ignored_events",
            value.map { it.toString()}.toSet()
        )?.apply()
    }
}
