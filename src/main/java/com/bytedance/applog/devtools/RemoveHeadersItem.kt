/*
 * Adds a console entry that, each time its view is created, removes every key starting with
 * devrandom_ from the custom object in the current app's header and toasts how many were removed.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager

class RemoveHeadersItem : DevToolsPage(
    iconResId = R.drawable.applog_devtools_console_item_icon_header_remove,
    title = "移除随机公参"
) {
    override fun onCreateView(view: View) {
        val header = AppLogManager.getInstance(AppState.currentAppId.value)?.header
        var count = 0

        val custom = header?.optJSONObject("custom")
        val keys = custom?.keys()
        // Without a manager, a header or a custom object, the loop is skipped and the toast
        // reports 0.
        if (header != null && custom != null && keys != null) {
            while (keys.hasNext()) {
                val key = keys.next()
                if (key.startsWith("devrandom_")) {
                    AppLogManager.getInstance(AppState.currentAppId.value)?.removeHeaderInfo(key)
                    count++
                }
            }
        }

        Toast.makeText(view.context, "已移除${count}个公参~", Toast.LENGTH_SHORT).show()
    }
}
