package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * Marks an app as started; the status tab starts its interface and event checks then.
 */
object StartEndListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        // The app id comes as a String, like init_end, or inside a JSON object.
        val appId = if (obj is JSONObject) DevToolsUtils.getAppIdFromJson(obj) else obj as? String ?: return
        // An empty id and DevToolsUtils.appId are never marked as started.
        if (appId.isEmpty() || appId == DevToolsUtils.appId) return
        AppState.getOrCreateApp(appId).statusLive.postValue("已启动")
    }
}
