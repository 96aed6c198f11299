/*
 * Copies each emitted string from LiveData into the given TextInfoItemView.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

internal class TextObserver(
    private val textView: TextInfoItemView
) : Observer<String> {
    override fun onChanged(value: String) {
        textView.setText(value)
    }
}
