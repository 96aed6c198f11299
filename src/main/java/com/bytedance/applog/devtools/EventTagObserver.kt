package com.bytedance.applog.devtools

import android.view.View
import androidx.lifecycle.Observer

/**
 * Expects each emitted value to be a List of strings; any other type fails at the cast.
 */
internal class EventTagObserver<T>(val owner: AbTestPage, private val hostView: View) : Observer<T> {
    override fun onChanged(t: T) {
        val history = t as List<String>
        // Cleared on every change so tags never pile up; an empty list leaves the container empty
        // but does not hide it.
        owner.historyContainer.removeAllViews()
        if (history.isNotEmpty()) {
            owner.historyContainer.visibility = View.VISIBLE
            history.forEach {
                val context = hostView.context
                val text = RoundTextView(context, it)
                text.setOnClickListener(AbTestHistoryClick(it, this))
                owner.historyContainer.addView(text)
            }
        }
    }
}
