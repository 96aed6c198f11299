/*
 * Hands each JSON object the SDK packed to the processor with status PACKED. Non-JSON payloads are
 * ignored.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

object EventPackListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        if (obj !is JSONObject) return
        AppRouter.processor.processEvent(obj, EventStatus.PACKED)
    }
}
