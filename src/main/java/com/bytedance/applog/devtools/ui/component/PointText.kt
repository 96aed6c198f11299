/*
 * A label with a small coloured dot beside it. The text comes from an XML attribute or from
 * setText, and the dot's colour is changed through its background drawable.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R

class PointText(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    val text: TextView
    val point: View

    init {
        View.inflate(ctx, R.layout.applog_devtools_point_text, this)
        text = findViewById(R.id.text)
        point = findViewById(R.id.point)

        ctx.obtainStyledAttributes(attr, R.styleable.AppLogDevTools).apply {
            val txt = getString(R.styleable.AppLogDevTools_applog_devtools_text)
            // A missing attribute gives an empty label.
            text.text = txt ?: ""
            recycle()
        }
    }

    fun setText(txt: String) {
        text.text = txt;
    }

    fun setTextColor(v: Int) {
        text.setTextColor(v)
    }

    fun setPointColor(color: Int) {
        // The colour changes only when the dot's background is a GradientDrawable; with any other
        // background, or none, the call does nothing. Only the fill changes, so the dot's shape
        // and size stay as the layout defines them.
        val bd = point.background
        if (bd != null && bd is GradientDrawable) {
            bd.setColor(color)
        }
    }
}
