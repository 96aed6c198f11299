package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.devtools.ui.EventFragment

/**
 * Long press on the pull button tells what a tap on it does.
 */
class PullLongClickListener(private val fragment: EventFragment) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // Returning true consumes the long press, so no click follows it.
        Toast.makeText(fragment.context, "点击拉取最新的埋点元数据", Toast.LENGTH_SHORT).show()
        return true
    }
}
