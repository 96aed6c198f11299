/*
 * Adds a console entry that asks the current app's AppLogManager to pull A/B test configs each
 * time its view is created, passing 5000 and a callback. The tip is cleared first. Whichever
 * callback fires then sets the tip to success, throttled or timeout and shows a matching toast.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import com.bytedance.applog.IPullAbTestConfigCallback
import org.json.JSONObject

class AbTestRefreshItem : DevToolsPage(
    iconResId = R.drawable.applog_devtools_console_item_icon_ab_config_refresh,
    title = "刷新实验配置"
) {
    override fun onAttach() {
    }

    override fun onCreateView(view: View) {
        setTip("")

        AppLogManager.getInstance(AppState.currentAppId.value)?.pullAbTestConfigs(5000,object :IPullAbTestConfigCallback {
            override fun onRemoteConfig(config: JSONObject?) {
                setTip("success")
                Toast.makeText(view.context, "拉取成功~", Toast.LENGTH_SHORT).show()
            }

            override fun onThrottle(expireTime: Long) {
                setTip("throttled")
                Toast.makeText(view.context, "被限流了~", Toast.LENGTH_SHORT).show()
            }

            override fun onTimeoutError() {
                setTip("timeout")
                Toast.makeText(view.context, "超时了~", Toast.LENGTH_SHORT).show()

            }
        })
        // This toast is shown right after the request is issued. When getInstance returns null for
        // the current app id, no request is made and this toast is the only feedback.
        Toast.makeText(view.context, "正在拉取，请稍后", Toast.LENGTH_SHORT).show()
    }
}
