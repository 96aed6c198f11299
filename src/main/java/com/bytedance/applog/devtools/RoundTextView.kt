/*
 * A small frame that inflates a rounded text layout and exposes its TextView; constructor text is
 * shown when non-null, and setText replaces it.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.widget.FrameLayout
import android.widget.TextView

class RoundTextView(context: Context, val text: String?) : FrameLayout(context) {

    val textView: TextView

    init {
        inflate(context, R.layout.applog_devtools_small_round_text, this)
        textView = findViewById(R.id.text)
        if(text != null) {
            textView.text = text
        }
    }
    
    fun setText(txt:String) {
        textView.text = txt
    }
}
