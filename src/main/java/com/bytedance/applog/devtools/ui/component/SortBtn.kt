/*
 * Shows a sort icon that switches between ascending and descending order, starting at ASC. Each
 * tap on the icon flips the order, swaps the drawable to match and reports the new order to the
 * listener. applyOrder sets a given order from code in the same way.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.OnSortChangeListener
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.SortOrder

class SortBtn : FrameLayout {

    private var listener: OnSortChangeListener? = null

    private val icon: ImageView
    private var order: SortOrder = SortOrder.ASC

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        icon = inflate(context, R.layout.applog_devtools_sort_btn, this)
                .findViewById(R.id.btn)

        icon.setOnClickListener {
            if (order == SortOrder.ASC) {
                icon.setImageResource(R.drawable.applog_devtools_sort_desc_icon)
                order = SortOrder.DESC
                listener?.onSortChanged(order)
            } else {
                icon.setImageResource(R.drawable.applog_devtools_sort_asc_icon)
                order = SortOrder.ASC
                listener?.onSortChanged(order)
            }
        }
    }

    /**
     * Unlike a tap, this sets the order rather than flipping it. It notifies the listener even
     * when s equals the current order, so applyOrder(ASC) on a new button still calls
     * onSortChanged(ASC).
     */
    fun applyOrder(s: SortOrder) {
        when (s) {
            SortOrder.ASC -> {
                icon.setImageResource(R.drawable.applog_devtools_sort_asc_icon)
                order = SortOrder.ASC
                listener?.onSortChanged(order)
            }
            SortOrder.DESC -> {
                icon.setImageResource(R.drawable.applog_devtools_sort_desc_icon)
                order = SortOrder.DESC
                listener?.onSortChanged(order)
            }

        }
    }

    fun setListener(l: OnSortChangeListener) {
        this.listener = l
    }
}
