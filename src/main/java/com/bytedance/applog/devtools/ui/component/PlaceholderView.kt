/*
 * An empty-state view that holds a message text and a loading indicator; showMessage switches it
 * from loading to the message.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

class PlaceholderView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    lateinit var textView: TextView
    lateinit var loadingView: LoadingView

    var tip: String = ""

    init {
        View.inflate(ctx, R.layout.applog_devtools_placeholder, this)
        textView = findViewById(R.id.placeholder_text)
        loadingView = findViewById(R.id.placeholder_loading)

        if (tip.length > 0) {
            textView.text = tip
        }
    }


    /**
     * Without a tip argument, the default placeholder text given here is written straight to
     * textView.
     */
    constructor(ctx: Context, tip: String = "暂无内容") : this(ctx, null) {
        textView.text = tip
    }

    fun showMessage(txt: String, color: Int = Color.parseColor("#86909C")) {
        // Hides the loading view and shows the text, so one call turns a loading state into a
        // message. The colour falls back to a fixed value when none is given.
        loadingView.visibility = GONE
        textView.visibility = VISIBLE
        textView.setTextColor(color)
        textView.text = txt
    }
}
