/*
 * Receives config messages from the event bus and posts their "config" object to the A/B test view
 * model for the app id found in the message.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

object ConfigSubscriber : EventBus.Subscription {

    override fun sub(json: Any?) {
        // config info
        if (json == null || json !is JSONObject) {
            return
        }
        if (!DevToolsUtils.isAppIdMatch(json)) {
            // A missing config is posted as an empty object; postValue allows this to run off the
            // main thread.
            val config = json.optJSONObject("config") ?: JSONObject()
            AbTestViewModel.get(
                DevToolsUtils.getAppIdFromJson(json))
                .infoLiveData
                .postValue(config)
        }
    }
}
