/*
 * Shows a short label on a rounded, solid-color background, styled from XML attributes. The
 * constructor inflates the tag layout and applies background color, text color and text from the
 * AppLogDevTools styleable. When an attribute is absent it falls back to
 * DefaultColors.tagBackground() or a grey text color, and the public setters can restyle the tag
 * afterwards.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.DefaultColors
import com.bytedance.applog.devtools.DevToolsUtils
import com.bytedance.applog.devtools.R

open class ColorTag : FrameLayout {
    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        val view = inflate(context, R.layout.applog_devtools_color_tag, this)
        textView = view.findViewById(R.id.text)
        val attributes =
            context.obtainStyledAttributes(attributeSet, R.styleable.AppLogDevTools)
        // The styled array is read inside try so that recycle() in finally runs even if a read
        // throws.
        try {
            setBackground(
                attributes.getColor(
                    R.styleable.AppLogDevTools_applog_devtools_tag_bg,
                    DefaultColors.tagBackground()
                )
            )
            setTextColor(
                attributes.getColor(
                    R.styleable.AppLogDevTools_applog_devtools_tag_color,
                    Color.parseColor("#666666")
                )
            )
            // Text is applied only when the attribute is set, so a missing attribute leaves the
            // layout's own text.
            attributes.getText(R.styleable.AppLogDevTools_applog_devtools_text)
                ?.let { text -> setText(text.toString()) }
        } finally {
            attributes.recycle()
        }
    }

    /**
     * Takes a color int, unlike View's Drawable setter, and builds a new drawable with 2dp corners
     * on each call.
     */
    fun setBackground(color: Int) {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = DevToolsUtils.dpToPx(context, 2.0f)
        background = drawable
    }

    fun setTextColor(c: Int) {
        textView.setTextColor(c)
    }

    val textView: TextView

    fun setText(txt: String) {
        textView.text = txt
    }


}
