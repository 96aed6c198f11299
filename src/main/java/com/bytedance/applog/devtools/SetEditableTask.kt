/*
 * Sets editability on every child of the container; any child that is not an AbVersionItemView
 * makes the cast throw.
 */
package com.bytedance.applog.devtools

import android.widget.LinearLayout

class SetEditableTask(private val container: LinearLayout, private val editable: Boolean) : Runnable {
    override fun run() {
        for (i in 0 until container.childCount) {
            (container.getChildAt(i) as AbVersionItemView).setEditable(editable)
        }
    }
}
