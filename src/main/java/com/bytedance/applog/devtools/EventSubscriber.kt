package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus

import org.json.JSONObject

internal object EventSubscriber : EventBus.Subscription {
    /**
     * Non-JSONObject payloads are ignored; a missing $$APP_ID key routes with an empty app id.
     */
    override fun sub(data: Any?) {
        if (data is JSONObject) {
            AppRouter.processor.updateUploadStatus(data.optString("\$\$APP_ID"), data)
        }
    }
}
