/*
 * Shows a list of strings as a popup anchored to a view, opened either at once or on each click of
 * the anchor. Construction inflates the layout, creates one TextView per item and measures the
 * content, so that show can place the menu by its measured size. Picking an item passes its text
 * to the callback and dismisses the window, which then triggers onDismiss.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

class PopupMenu(
    val root: View,
    var data: List<String>,
    val position: MenuPosition,
    val listener: PopupMenuCallback,
    val showOnClick: Boolean
) {
    lateinit var listContainer: LinearLayout
    lateinit var popupWindow: PopupWindow

    init {
        val popupMenuRoot = LayoutInflater.from(root.context)
            .inflate(R.layout.applog_devtools_popup_menu, null, false)
        listContainer = popupMenuRoot.findViewById(R.id.list)
        // The final true makes the window focusable, so it takes input focus while shown.
        popupWindow = PopupWindow(popupMenuRoot,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, true)
        popupWindow.isTouchable = true
        popupWindow.setTouchInterceptor(NoopTouchListener)
        popupWindow.setBackgroundDrawable(
            ColorDrawable(Color.TRANSPARENT))
        popupWindow.setOnDismissListener {
            listener.onDismiss()
        }
        refreshItems()
        // Measuring here is needed because show reads measuredWidth and measuredHeight before the
        // window has ever been laid out.
        popupMenuRoot.measure(
            toMeasureSpec(popupWindow.width),
            toMeasureSpec(popupWindow.height))
        if (showOnClick) {
            root.setOnClickListener {
                show()
            }
        } else {
            show()
        }
    }

    /**
     * WRAP_CONTENT becomes an UNSPECIFIED spec so the content takes its natural size; any other
     * value is treated as an exact size.
     */
    fun toMeasureSpec(size: Int) = View.MeasureSpec.makeMeasureSpec(
        View.MeasureSpec.getSize(size),
        if (size == ViewGroup.LayoutParams.WRAP_CONTENT)
            View.MeasureSpec.UNSPECIFIED
        else
            View.MeasureSpec.EXACTLY)

    fun refreshItems() {
        // Old rows are removed first so that repeated calls do not duplicate items.
        listContainer.removeAllViews()
        data.forEach {
            val itemView = LayoutInflater.from(root.context)
                .inflate(R.layout.applog_devtools_popup_menu_item, listContainer, false) as TextView
            itemView.text = it
            itemView.textAlignment = when (position) {
                MenuPosition.LEFT -> View.TEXT_ALIGNMENT_VIEW_START
                MenuPosition.RIGHT -> View.TEXT_ALIGNMENT_VIEW_END
            }
            // Each row's listener holds its own text, so the callback receives the string exactly
            // as shown.
            itemView.setOnClickListener(ItemClickListener(it, this))
            itemView.setOnHoverListener(HoverHighlightListener)
            listContainer.addView(itemView)
        }
    }

    fun show() {
        DevToolsUtils.hideKeyboard()
        // Filled with the anchor's screen x and y.
        val coord = IntArray(2)
        root.getLocationOnScreen(coord)
        var offsetX = coord[0]
        var offsetY = coord[1]
        val anchorWidth = root.width
        val anchorHeight = root.height
        val screenWidth = root.context.resources.displayMetrics.widthPixels
        val screenHeight = root.context.resources.displayMetrics.heightPixels
        val menuWidth = popupWindow.contentView.measuredWidth
        val menuHeight = popupWindow.contentView.measuredHeight
        // not enough room below the anchor: open the menu above it
        val topReached = screenHeight - offsetY - anchorHeight < menuHeight
        // E.g. a screen 2000 high, an anchor at y 1800 that is 100 high, and a menu 300 high leave
        // 100 px below, so the menu opens at 1800 - 300 - 2 = 1498; otherwise it starts 2 px under
        // the anchor's bottom.
        when (position) {
            MenuPosition.LEFT -> {
                if (topReached) {
                    offsetY = offsetY - menuHeight - 2
                } else {
                    offsetY += anchorHeight + 2
                }
            }
            MenuPosition.RIGHT -> {
                // RIGHT aligns the menu's right edge with the anchor's, e.g. anchor x 500 and
                // width 200 with a 150-wide menu give x 550; LEFT keeps the anchor's x.
                offsetX += anchorWidth - menuWidth
                if (topReached) {
                    offsetY = offsetY - menuHeight - 2
                } else {
                    offsetY += anchorHeight + 2
                }
            }
        }
        popupWindow.showAtLocation(root, Gravity.START or Gravity.TOP, offsetX, offsetY)
    }

    private class ItemClickListener(
        private val text: String, private val menu: PopupMenu
    ) : View.OnClickListener {

        override fun onClick(v: View?) {
            menu.listener.onItemSelected(text)
            menu.popupWindow.dismiss()
        }
    }

    private object NoopTouchListener : View.OnTouchListener {

        /**
         * Returning false leaves every touch to the window's normal handling.
         */
        override fun onTouch(page: View?, event: MotionEvent?): Boolean {
            return false
        }
    }

    private object HoverHighlightListener : View.OnHoverListener {
        override fun onHover(v: View?, event: MotionEvent?): Boolean {
            when (event?.getAction()) {
                MotionEvent.ACTION_HOVER_ENTER -> {
                    v?.setBackgroundColor(Color.GRAY)
                }
                MotionEvent.ACTION_HOVER_EXIT -> {
                    // Zero is fully transparent, which clears the highlight.
                    v?.setBackgroundColor(0)
                }
            }
            return false
        }
    }
}
