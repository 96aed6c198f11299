/*
 * Observer that casts each emitted value to String and shows it in a TextInfoItemView.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer

internal class TextViewObserver(private val textView: TextInfoItemView) : Observer<Any> {

    override fun onChanged(data: Any) {
        textView.setText(data as String)
    }
}
