package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * Shows the server's sampling config ({appId, config}) in the "服务端配置" card as "采样配置".
 */
object SamplingConfigListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        // Drops anything that is not a JSONObject and payloads for which isAppIdMatch holds.
        if (obj !is JSONObject || DevToolsUtils.isAppIdMatch(obj)) return
        // The label's entry is replaced whole on each update; a missing config shows as an empty
        // object.
        RemoteSettingsListener.publish(DevToolsUtils.getAppIdFromJson(obj), "采样配置", obj.optJSONObject("config") ?: JSONObject())
    }
}
