/*
 * Copies each new string from the observed LiveData into the given TextInfoItemView.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

class BdDidTextObserver(
    private val textView: TextInfoItemView,
) : Observer<String> {
    override fun onChanged(value: String) {
        textView.setText(value)
    }
}
