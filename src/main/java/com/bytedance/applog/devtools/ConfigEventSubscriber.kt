/*
 * Merges each JSONObject event's "config" entries into extraJson of the holder for the event's app
 * id, overwriting equal keys, then posts the whole extraJson to userInfoLive. Null, non-JSON,
 * app-id-matching or config-less events post nothing.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

object ConfigEventSubscriber : EventBus.Subscription {

    override fun sub(event: Any?) {
        val json = event ?: return
        if (json !is JSONObject) return
        if (DevToolsUtils.isAppIdMatch(json)) return

        val holder = AppState.getOrCreateApp(DevToolsUtils.getAppIdFromJson(json))

        val config = json.optJSONObject("config") ?: return
        val keys = config.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            holder.extraJson.put(key, config.opt(key))
        }
        holder.userInfoLive.postValue(holder.extraJson)
    }
}
