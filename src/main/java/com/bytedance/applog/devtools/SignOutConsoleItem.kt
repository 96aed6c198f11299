/*
 * Console entry that signs out the current user. It looks up the AppLogManager instance for the
 * current app id and toasts when no user unique ID is set. Otherwise it clears the ID, toasts the
 * old value and empties the tip.
 */
package com.bytedance.applog.devtools

import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager

class SignOutConsoleItem :
    DevToolsPage(R.drawable.applog_devtools_console_item_icon_user_sign_out, "用户退出登录") {

    override fun onCreateView(view: View) {
        val appId = AppState.currentAppId.value
        val userUniqueID = AppLogManager.getInstance(appId)?.userUniqueID
        if (TextUtils.isEmpty(userUniqueID)) {
            Toast.makeText(view.context, "无登录用户~", Toast.LENGTH_SHORT).show()
        } else {
            // The ID is cleared on the same instance that was queried above.
            AppLogManager.getInstance(appId)?.userUniqueID = null
            Toast.makeText(view.context, "用户已退出：$userUniqueID", Toast.LENGTH_SHORT).show()
            setTip("")
        }
    }
}
