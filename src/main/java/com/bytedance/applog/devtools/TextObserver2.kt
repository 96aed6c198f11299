package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

class TextObserver2(
    private val textView: TextInfoItemView,
) : Observer<String> {
    /**
     * A null value throws, so the LiveData must only ever hold non-null strings.
     */
    override fun onChanged(value: String?) {
        textView.setText(value!!)
    }
}
