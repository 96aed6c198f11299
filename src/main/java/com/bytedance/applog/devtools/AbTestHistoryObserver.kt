package com.bytedance.applog.devtools

import android.view.View
import androidx.lifecycle.Observer

/**
 * Shows the AB page's search history as tags, each filling the keyword box when tapped.
 */
internal class AbTestHistoryObserver(val page: AbTestPage, private val hostView: View) : Observer<List<String>> {
    override fun onChanged(history: List<String>) {
        // Cleared on every change so tags never pile up; an empty list leaves the container empty
        // but does not hide it.
        page.historyContainer.removeAllViews()
        if (history.isNotEmpty()) {
            page.historyContainer.visibility = View.VISIBLE
            history.forEach {
                // Each tag takes its context from hostView, not from the page.
                val context = hostView.context
                val text = RoundTextView(context, it)
                // Each tag gets its own listener holding its text and this observer.
                text.setOnClickListener(AbTestHistoryClick(it, this))
                page.historyContainer.addView(text)
            }
        }
    }
}
