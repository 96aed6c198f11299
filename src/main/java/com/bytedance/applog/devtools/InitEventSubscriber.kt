/*
 * Handles init events from the EventBus: registers the app with its channel, marks it
 * initializing, stores its config and starts AB listening, then loads event metadata on a
 * background thread, from a fresh LocalStore cache or else from RestClient.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

internal object InitEventSubscriber : EventBus.Subscription {
    override fun sub(data: Any?) {
        if (data == null || data !is JSONObject) return
        if (DevToolsUtils.isAppIdMatch(data)) return
        val appId = DevToolsUtils.getAppIdFromJson(data)
        // Channel falls back to "--" when the event has none.
        AppState.register(appId, data.optString("channel", "--"))
        AppState.getOrCreateApp(appId).statusLive.postValue("正在初始化...")
        val app = AppState.getOrCreateApp(appId)
        val config = data.optJSONObject("config")
        if (config != null) {
            app.extraJson = config
            app.userInfoLive
                .postValue(config)
        }
        LocalStore.registerAbListener(appId)

        thread {
            Thread.sleep(3000)
            // Cache age limit is 6 hours, 21,600,000 ms; 6L keeps the product a Long.
            var arr = LocalStore.getJsonArray("event_meta@" + appId, 6L * 3600 * 1000)
            if (arr == null || arr.length() <= 0) {
                arr = RestClient.instance.queryEventMeta(appId, false)
                // Empty results are not cached, so a later init queries again.
                if (arr.length() > 0) {
                    LocalStore.putStringWithTimestamp("event_meta@" + appId, arr.toString())
                } else {
                    arr = JSONArray()
                }
            }
            if (arr.length() > 0) {
                AppState.getOrCreateApp(appId).eventMetaLive.postValue(arr)
            }
        }
    }
}
