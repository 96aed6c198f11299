/*
 * A compound badge made of an icon, a label and a numeric count, set up either from XML attributes
 * or through the secondary constructor, with setNum used at runtime to show a count. Each of those
 * paths that supplies a count also makes the count view visible, and setNum also makes the whole
 * badge visible.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.R

class IconTextView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    val icon: ImageView
    val text: TextView
    val num: TextView

    init {
        View.inflate(ctx, R.layout.applog_devtools_icon_text, this)
        icon = findViewById(R.id.icon)
        text = findViewById(R.id.text)
        num = findViewById(R.id.num)
        // Attributes are read in the init block, so a view built by the secondary constructor sees
        // a null AttributeSet and keeps the defaults until that constructor overrides them.
        val ta = ctx.obtainStyledAttributes(attr, R.styleable.AppLogDevTools)
        ta.getString(R.styleable.AppLogDevTools_applog_devtools_text)?.let {
            text.text = it
        }
        ta.getString(R.styleable.AppLogDevTools_applog_devtools_text_icon)?.let {
            icon.setImageDrawable(ta.getDrawable(R.styleable.AppLogDevTools_applog_devtools_text_icon))
        }
        ta.getString(R.styleable.AppLogDevTools_applog_devtools_num)?.let {
            num.text = ta.getString(R.styleable.AppLogDevTools_applog_devtools_num)
            num.setVisibility(View.VISIBLE)
        }
        // The count colour falls back to #333333 when the attribute is absent.
        num.setTextColor(ta.getColor(R.styleable.AppLogDevTools_applog_devtools_num_color, Color.parseColor("#333333")))
        ta.recycle()
    }

    /**
     * An empty num leaves the count view as the layout and the defaults left it.
     */
    constructor(ctx: Context, icon: Int, text: String, num: String) : this(ctx, null) {
        this.text.text = text
        this.icon.setImageResource(icon)
        if (num.isNotEmpty()) {
            this.num.text = num
            this.num.visibility = View.VISIBLE
        }
    }

    fun setNum(v: Int) {
        num.text = "" + v
        num.visibility = View.VISIBLE
        // Making the badge itself VISIBLE undoes an earlier visibility = GONE, which EventJsonView
        // relies on when the same badge is reused.
        visibility = View.VISIBLE
    }

    fun setText(str: String) {
        text.text = str
    }
    fun setTextColor(color: Int) {
        text.setTextColor(color)
    }
}
