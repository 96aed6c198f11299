/*
 * Shows the selected value of a list and opens a PopupMenu of its items on tap. The arrow turns to
 * 180° while the menu is open and back to 0° on dismiss. Choosing an item updates the shown text
 * before notifying the select listener.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bytedance.applog.devtools.MenuPosition
import com.bytedance.applog.devtools.OnItemSelectListener
import com.bytedance.applog.devtools.PopupMenu
import com.bytedance.applog.devtools.PopupMenuCallback
import com.bytedance.applog.devtools.R

class DropMenu : FrameLayout {

    val textView: TextView
    val arrow: ImageView

    // 折叠菜单
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val view = inflate(context, R.layout.applog_devtools_drop_menu, this)
        textView = view.findViewById(R.id.value)
        arrow = view.findViewById(R.id.arrow)
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
        styledAttributes.getString(R.styleable.AppLogDevTools_applog_devtools_text)?.also {
            textView.text = it
        }
        styledAttributes.recycle()
        view.setOnClickListener {
            arrow.animate().rotation(180f)
            // A new popup is built on each tap from the current items and position, so later
            // setItems or setPosition calls take effect the next time the menu opens.
            PopupMenu(it, items, position, object : PopupMenuCallback {
                override fun onItemSelected(item: String) {
                    textView.text = item
                    selectListener?.onItemSelected(item)
                }

                override fun onDismiss() {
                    arrow.animate().rotation(0f)
                }

            }, false)
        }
    }

    private val items = mutableListOf<String>()
    /**
     * Replaces the items and keeps the shown text if it is still among them; otherwise it shows
     * the first item. For example, text B with new items [C, D] becomes C. Empty data leaves the
     * text unchanged.
     */
    fun setItems(data: List<String>) {
        items.clear()
        items.addAll(data)
        if (data.isNotEmpty()) {
            if (textView.text.isEmpty() || !data.contains(textView.text))
            textView.text = data[0]
        }
    }

    private var selectListener: OnItemSelectListener? = null
    private var position: MenuPosition = MenuPosition.LEFT
    fun setOnSelectListener(l: OnItemSelectListener) {
        selectListener = l
    }

    fun setOnSelectListener(l: (String) -> Unit) {
        selectListener = object : OnItemSelectListener {
            override fun onItemSelected(item: String) {
                l.invoke(item)
            }
        }
    }

    fun setPosition(p: MenuPosition) {
        position = p
    }

    /**
     * Items not in the current list are ignored.
     */
    fun setSelectedItem(item: String) {
        if (items.contains(item)) {
            textView.text = item
        }
    }
}
