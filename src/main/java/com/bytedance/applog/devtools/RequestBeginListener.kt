/*
 * Records network requests from the event bus: JSON payloads matching the app id are skipped, and
 * others that Condition.fromJson turns into a non-null item are added to NetworkLogStore.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

class RequestBeginListener : EventBus.Subscription {
    companion object {
        val instance = RequestBeginListener()
    }

    override fun sub(json: Any?) {
        if (json is JSONObject) {
            if (DevToolsUtils.isAppIdMatch(json)) {
                return
            }
            val item = Condition.fromJson(json)
            if (item != null) {
                NetworkLogStore.getInstance().addNetwork(item)
            }
        }
    }
}
