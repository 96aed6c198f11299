package com.bytedance.applog.devtools

import android.view.View

import androidx.lifecycle.Observer

import com.bytedance.applog.devtools.ui.EventFragment

internal class EventListObserver(val fragment: EventFragment) : Observer<List<String>> {
    /**
     * Each update rebuilds the history chips from scratch, and an empty list leaves the layout's
     * visibility as it was.
     */
    override fun onChanged(t: List<String>?) {
        val ev = t as List<String>
        fragment.historyLayout.removeAllViews()
        if (ev.isNotEmpty()) {
            fragment.historyLayout.visibility = View.VISIBLE
            ev.forEach {
                // Requires the fragment to be attached; context!! throws otherwise.
                val roundTextView = RoundTextView(fragment.context!!, it)
                roundTextView.setOnClickListener(ItemClickListener(it, this))
                fragment.historyLayout.addView(roundTextView)
            }
        }
    }
}
