package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import android.view.View

/**
 * Shows the clear button instead of the search icon while there is text, and searches the events
 * once typing pauses.
 */
class KeywordTextWatcher(
    private val clearBtn: View,
    private val icon: View,
    private val runner: DelayedRunner
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as empty text.
        val text = s?.toString() ?: ""
        clearBtn.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        icon.visibility = if (text.isEmpty()) View.VISIBLE else View.GONE
        // The text is captured now, so the search uses the text of this edit.
        runner.runDelayed { EventLogViewModel.getInstance().updateSearchText(text) }
    }
}
