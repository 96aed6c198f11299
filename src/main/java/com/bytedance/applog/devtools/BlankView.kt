/*
 * Inflates a blank layout and fixes its own size to the given width and height, for use as a
 * spacer.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.widget.FrameLayout

class BlankView(context: Context, width: Int, height: Int) : FrameLayout(context) {

    init {
        inflate(context, R.layout.applog_devtools_blank, this)
        layoutParams = LayoutParams(width, height)
    }
}
