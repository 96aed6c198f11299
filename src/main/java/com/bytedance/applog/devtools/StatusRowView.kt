/*
 * FrameLayout row that inflates the status item layout into itself and sets the label, the value
 * text and the value colour once, at construction.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

internal class StatusRowView constructor(
    context: Context,
    label: String,
    text: String,
    color: Int
) : FrameLayout(context) {

    init {
        View.inflate(context, R.layout.applog_devtools_status_check_item, this)
        val labelView = findViewById<TextView>(R.id.label)
        val textView = findViewById<TextView>(R.id.text)

        labelView.text = label
        textView.text = text
        textView.setTextColor(color)
    }
}
