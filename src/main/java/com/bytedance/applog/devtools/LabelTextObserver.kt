package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

/**
 * Pushes each emitted string into the row's value text.
 */
class LabelTextObserver(private val view: TextInfoItemView) : Observer<String> {

    override fun onChanged(text: String) {
        view.setText(text)
    }
}
