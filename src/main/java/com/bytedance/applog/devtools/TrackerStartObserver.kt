/*
 * Starts the DevTools analytics tracker only when the config's domain contains .volceapplog.com
 * and its region is 国内. A missing region counts as 国内, and a missing domain never matches.
 */
package com.bytedance.applog.devtools

import android.util.Log
import androidx.lifecycle.Observer
import org.json.JSONObject

object TrackerStartObserver : Observer<JSONObject> {
    override fun onChanged(t: JSONObject) {
        val domainConfig = t.optString("服务域名配置")
        val region = t.optString("AppLog版本地区", "国内")

        if (!domainConfig.contains(".volceapplog.com") || region != "国内") return

        DevToolsAnalytics.start()
        Log.d("AppLogDevTools", "DevTools tracker has started.")
    }
}
