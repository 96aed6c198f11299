/*
 * Editor action listener that returns true, so every IME action is reported as handled.
 */
package com.bytedance.applog.devtools

import android.view.KeyEvent
import android.widget.TextView

object ConsumeEditorAction : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        return true
    }
}
