/*
 * Rebuilds the search history row on each change. It removes the old chips, then adds one
 * clickable chip per key, in list order.
 */
package com.bytedance.applog.devtools

import android.view.View

import androidx.lifecycle.Observer

import com.bytedance.applog.devtools.ui.EventFragment

internal class EventHistoryObserver(val fragment: EventFragment) : Observer<List<String>> {
    override fun onChanged(history: List<String>) {
        fragment.historyLayout.removeAllViews()
        // An empty list leaves the row empty but does not change its visibility.
        if (history.isNotEmpty()) {
            fragment.historyLayout.visibility = View.VISIBLE
            history.forEach {
                val roundTextView = RoundTextView(fragment.context!!, it)
                roundTextView.setOnClickListener(EventHistoryClick(it, this))
                fragment.historyLayout.addView(roundTextView)
            }
        }
    }
}
