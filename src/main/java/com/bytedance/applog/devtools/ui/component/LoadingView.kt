/*
 * A loading indicator with a message. Its container gravity and text come from XML attributes or
 * from the secondary constructor, and setText can change the text later.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

/**
 * @description 加载
 */
class LoadingView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    val container: LinearLayout
    val text: TextView

    init {
        View.inflate(ctx, R.layout.applog_devtools_loading, this)

        container = findViewById(R.id.container)
        text = findViewById(R.id.text)

        // Attributes are read only when an AttributeSet exists; the secondary constructor passes
        // null and sets the text itself.
        if (attr != null) {
            ctx.obtainStyledAttributes(attr, R.styleable.AppLogDevTools).apply {
                // Gravity falls back to CENTER when the attribute is missing.
                container.gravity = getInt(R.styleable.AppLogDevTools_applog_devtools_gravity, Gravity.CENTER)
                getText(R.styleable.AppLogDevTools_applog_devtools_text)?.let {
                    text.text = it.toString()
                }
                recycle()
            }
        }
    }

    /**
     * Called from code without a text, it shows the default message given here; because it
     * delegates with a null AttributeSet, the gravity stays as the layout defines it.
     */
    constructor(ctx: Context, text: String = "加载中...") : this(ctx, null) {
        this.text.text = text
    }

    fun setText(text: String) {
        this.text.text = text
    }
}
