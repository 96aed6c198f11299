package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

class JsonEventSubscriber : EventBus.Subscription {
    companion object {
        val instance = JsonEventSubscriber()
    }

    override fun sub(e: Any?) {
        if (e is JSONObject) {
            val json = e
            // JSON whose app id matches is skipped; only other items are parsed and stored.
            if (DevToolsUtils.isAppIdMatch(json)) {
                return
            }
            val item = Condition.fromJson(json)
            // fromJson may return null for unparseable JSON; such events are ignored.
            if (item != null) {
                NetworkLogStore.getInstance().addNetwork(item)
            }
        }
    }
}
