package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * Hands the server time sync ({appId, serverTime, localTime, diff}) to the "与服务端时间差" row.
 */
object ServerTimeSyncListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        // Drops anything that is not a JSONObject and payloads for which isAppIdMatch holds.
        if (obj !is JSONObject || DevToolsUtils.isAppIdMatch(obj)) return
        // The whole payload is posted; TimeDiffTextObserver reads diff or the two times from it.
        AppState.getOrCreateApp(DevToolsUtils.getAppIdFromJson(obj)).customParamsLive.postValue(obj)
    }
}
