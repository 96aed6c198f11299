package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import com.bytedance.applog.log.EventBus
import org.json.JSONObject

/**
 * An event the SDK received; the app is then marked for the status tab's collection check.
 */
object EventReceiveListener : EventBus.Subscription {
    override fun sub(obj: Any?) {
        if (obj !is JSONObject) return
        // A null app id from processEvent stops here, so no marker is added.
        val appId = AppRouter.processor.processEvent(obj, EventStatus.ACCEPTED) ?: return
        markApp(EventLogViewModel.getInstance().typeOptions, appId)
    }

    /**
     * Adds "S:<appId>", the marker the status checks look for, once per app. Read and written on
     * the main thread, so markers of apps posted back to back are all kept.
     */
    internal fun markApp(options: MutableLiveData<List<String>>, appId: String) {
        if (appId.isEmpty()) return
        // Posted, so the marker shows up on a later main-loop turn even when called on the main
        // thread.
        DevToolsUtils.postToMainThread {
            val current = options.value ?: emptyList()
            // A new list is assigned so LiveData notifies its observers; duplicates are skipped.
            if (!current.contains("S:$appId")) options.value = current + "S:$appId"
        }
    }
}
