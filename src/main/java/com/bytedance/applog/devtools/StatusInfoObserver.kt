/*
 * Turns the status JSON into the ordered label-to-value map shown by the version view, then passes
 * the same JSON plus the app's current config to the module status update.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment
import org.json.JSONObject

class StatusInfoObserver(
    val fragment: StatusFragment,
    val fullPointEnabled: Boolean,
    val appId: String
) : Observer<JSONObject> {

    override fun onChanged(config: JSONObject) {
        // The unspaced key wins; the spaced key is read only when it is missing, and "--" is used
        // when both are.
        val libVersion: String = config.optString(
            "AppLog版本号",
            config.optString("AppLog 版本号", "--")
        )
        val libVersionRegion: String = config.optString(
            "AppLog版本地区",
            config.optString("AppLog 版本地区", "国内")
        )
        val libVersionCode: Long = config.optLong("AppLog版本序号", 0)
        val map = mutableMapOf<String, String>()
        map["SDK版本号"] = libVersion
        map["SDK版本地区"] = libVersionRegion
        // A missing or zero version code (optLong defaults to 0) drops both the version code row
        // and the plugin row.
        if (libVersionCode > 0) {
            map["SDK版本序号"] = libVersionCode.toString()
        }
        map["全埋点版本"] = if (fullPointEnabled) "是" else "否"
        if (libVersionCode > 0) {
            map["集成Plugin"] = if (AppLogDevTools.__isAppLogPluginAdded() == null) "否" else "是"
        }
        map["DevTools版本"] = "3.3.5"
        fragment.checkVersionView.showStatus(map)

        StatusFragment.updateModuleStatus(
            fragment, appId, fullPointEnabled, config, AppState.getOrCreateApp(appId).configLive.value ?: JSONObject()
        )
    }
}
