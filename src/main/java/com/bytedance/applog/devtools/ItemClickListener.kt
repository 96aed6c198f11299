package com.bytedance.applog.devtools

import android.view.View

/**
 * Tap on a search history chip: puts its key into the events keyword box, cursor at the end.
 */
internal class ItemClickListener(
    private val key: String,
    private val owner: EventListObserver
) : View.OnClickListener {
    override fun onClick(v: View?) {
        owner.fragment.keyword.setText(key)
        owner.fragment.keyword.setSelection(key.length)
    }
}
