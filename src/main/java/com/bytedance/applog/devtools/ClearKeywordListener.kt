package com.bytedance.applog.devtools

import android.view.View
import com.bytedance.applog.devtools.ui.EventFragment

/**
 * Empties the event tab's keyword field; its text watcher then clears the search.
 */
class ClearKeywordListener(private val fragment: EventFragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Nothing else is reset here; the search is cleared by the keyword watcher.
        fragment.keyword.setText("")
    }
}
