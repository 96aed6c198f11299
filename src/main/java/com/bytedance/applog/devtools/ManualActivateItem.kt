/*
 * A devtools entry that triggers manual activation for the current app id as soon as its view is
 * created and reports the result in a toast.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager

class ManualActivateItem : DevToolsPage(
    R.drawable.applog_devtools_console_item_icon_active,
    "手动激活"
) {
    override fun onCreateView(view: View) {
        // If no manager exists for this app id, result is null and the toast shows "null".
        val result = AppLogManager.getInstance(AppState.currentAppId.value)?.manualActivate()
        Toast.makeText(view.context, "已触发手动激活：$result", Toast.LENGTH_SHORT).show()
    }
}
