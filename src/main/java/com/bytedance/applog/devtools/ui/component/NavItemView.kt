/*
 * A navigation item that pairs an icon with a label and an optional error badge, all set from XML
 * attributes. The selected and unselected drawables are read once in init. showUnselected applies
 * the unselected drawable with a fixed label colour, and it runs at the end of init so every item
 * starts in that state.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.R

class NavItemView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    val textView: TextView
    val icon: ImageView
    val errorBadge: View
    /**
     * Either drawable is null when its attribute is missing.
     */
    val selectedIcon: Drawable?
    val unselectedIcon: Drawable?

    init {
        View.inflate(ctx, R.layout.applog_devtools_nav_item, this)
        textView = findViewById(R.id.text)
        icon = findViewById(R.id.icon)
        errorBadge = findViewById(R.id.badge_error)

        val ta = ctx.obtainStyledAttributes(attr, R.styleable.AppLogDevTools)
        textView.text = ta.getString(R.styleable.AppLogDevTools_applog_devtools_text) ?: ""
        // Both drawables are read before recycle, because the TypedArray must not be used after it
        // is recycled.
        selectedIcon = ta.getDrawable(R.styleable.AppLogDevTools_applog_devtools_selected_icon)
        unselectedIcon = ta.getDrawable(R.styleable.AppLogDevTools_applog_devtools_unselected_icon)
        ta.recycle()
        showUnselected()
    }

    fun showUnselected() {
        // With no unselected drawable the icon keeps whatever it showed before, while the text
        // colour is still reset.
        unselectedIcon?.let { icon.setImageDrawable(it) }
        textView.setTextColor(Color.parseColor("#86909C"))
    }

    fun setErrorBadgeVisible(value: Boolean) {
        // GONE rather than INVISIBLE, so the hidden badge takes no layout space.
        errorBadge.visibility = if (value) View.VISIBLE else View.GONE
    }
}
