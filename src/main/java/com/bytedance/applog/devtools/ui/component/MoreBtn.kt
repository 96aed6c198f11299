/*
 * A toggle button that rotates its icon between 0 and 90 degrees on each click and reports the new
 * state to an optional OnExpandChangeListener. expandAngle is its only state, and any value above
 * zero means expanded.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.OnExpandChangeListener
import com.bytedance.applog.devtools.R

class MoreBtn(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    @JvmField
    var listener: OnExpandChangeListener? = null
    /**
     * Starts at 0, so the first click expands. The click handler writes only 0 or 90, but the var
     * is public, and any positive value set from outside makes the next click collapse.
     */
    var expandAngle = 0f

    init {
        val view = View.inflate(ctx, R.layout.applog_devtools_more_btn, this)
        val btnIcon = view.findViewById<ImageView>(R.id.btn_icon)
        // View.inflate with a root returns that root, so the click listener sits on this button
        // itself.
        view.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                var newAngle = 0f
                if (expandAngle > 0) {
                    newAngle = 0f
                    // The rotation is animated, but the listener is called at once, without
                    // waiting for the animation to end.
                    btnIcon.animate().rotation(0f);
                    listener?.onCollapse()
                } else {
                    newAngle = 90f;
                    btnIcon.animate().rotation(90f)
                    listener?.onExpand()
                }
                expandAngle = newAngle;
            }
        })
    }

    fun setListener(l: OnExpandChangeListener) {
        listener = l
    }
}
