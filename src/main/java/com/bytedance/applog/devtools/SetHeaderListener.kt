package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * Shows the SDK's header ({appId, header}), whose "custom" object holds the custom params, in the
 * "公共参数配置" card.
 */
object SetHeaderListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        // Drops anything that is not a JSONObject and payloads for which isAppIdMatch holds.
        if (obj !is JSONObject || DevToolsUtils.isAppIdMatch(obj)) return
        // Without a "header" object, the whole payload is shown.
        AppState.getOrCreateApp(DevToolsUtils.getAppIdFromJson(obj)).debugInfoLive.postValue(obj.optJSONObject("header") ?: obj)
    }
}
