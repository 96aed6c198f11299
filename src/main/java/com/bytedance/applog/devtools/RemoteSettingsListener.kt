package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * Shows the settings the server sent ({appId, config}) in the "服务端配置" card.
 */
object RemoteSettingsListener : EventBus.Subscription {
    // Server config per app; the priority and sampling configs are kept in it under their labels.
    private val configs = HashMap<String, JSONObject>()

    override fun sub(obj: Any?) {
        // Drops anything that is not a JSONObject and payloads for which isAppIdMatch holds.
        if (obj !is JSONObject || DevToolsUtils.isAppIdMatch(obj)) return
        // A null label merges the config's keys into the top level.
        publish(DevToolsUtils.getAppIdFromJson(obj), null, obj.optJSONObject("config") ?: JSONObject())
    }

    /**
     * Merges the config into the app's server config, at the top level or under label, and posts
     * a copy.
     */
    @Synchronized
    fun publish(appId: String, label: String?, config: JSONObject) {
        // Three listeners write this map through publish, which is synchronized to keep merges
        // whole.
        val merged = configs.getOrPut(appId) { JSONObject() }
        if (label == null) {
            // Top-level keys overwrite same-named keys and leave the others; e.g. {"a":1,"b":2}
            // plus {"b":3} gives {"a":1,"b":3}.
            for (key in config.keys()) merged.put(key, config.opt(key))
        } else {
            merged.put(label, config)
        }
        // A copy is posted, so later merges into the stored object never reach observers.
        AppState.getOrCreateApp(appId).configLive.postValue(JSONObject(merged.toString()))
    }
}
