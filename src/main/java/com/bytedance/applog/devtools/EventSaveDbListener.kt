package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * An event the SDK saved to its database; the app is then marked for the status tab's cache check.
 */
object EventSaveDbListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        if (obj !is JSONObject) return
        val appId = AppRouter.processor.processEvent(obj, EventStatus.DB_SAVED) ?: return
        // Marks nameOptions rather than typeOptions, which feeds the "数据本地缓存" row instead of the
        // collection row.
        EventReceiveListener.markApp(EventLogViewModel.getInstance().nameOptions, appId)
    }
}
