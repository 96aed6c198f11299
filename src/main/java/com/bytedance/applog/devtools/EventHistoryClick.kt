package com.bytedance.applog.devtools

import android.view.View

/**
 * Tap on a search history chip: puts its key into the events keyword box, cursor at the end.
 */
internal class EventHistoryClick(
    private val key: String,
    private val observer: EventHistoryObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        observer.fragment.keyword.setText(key)
        // Putting the cursor after the text lets typing carry on from the key.
        observer.fragment.keyword.setSelection(key.length)
    }
}
