/*
 * Adds a random header param to the current app's manager when this page's view is created and
 * toasts its key.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import kotlin.random.Random

class RandomHeaderAction : DevToolsPage(
    R.drawable.applog_devtools_console_item_icon_header_random,
    "添加随机公参"
) {
    override fun onCreateView(v: View) {
        // The bound 9999 is exclusive, so keys range from devrandom_1 to devrandom_9998.
        val key = "devrandom_" + Random.nextInt(1, 9999)
        val manager = AppLogManager.getInstance(
            AppState.currentAppId.value
        )
        manager?.setHeaderInfo(key, "applog_devtools")

        Toast.makeText(v.context, "已添加公参：$key", Toast.LENGTH_SHORT).show()
    }
}
