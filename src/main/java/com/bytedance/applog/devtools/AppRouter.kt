package com.bytedance.applog.devtools

import org.json.JSONObject

object AppRouter {
    val processor = AppRouterImpl()

    class AppRouterImpl {

        /**
         * @return appId
         */
        fun processEvent(event: JSONObject, state: EventStatus): String? {
            // `optString` returns "" for a missing key, so `appIdStr` is never null.
            val appIdStr = event.optString("\$\$APP_ID")?: ""
            // Events from the devtools' own app id return null and are not queued.
            if (appIdStr == DevToolsUtils.appId) {
                // 本身的上报不要处理
                return null
            }
            val eventType = event.optString("event")
            if (eventType.startsWith("devtools_")) {
                // 跳过内部事件
                return null
            }
            val eventName = event.optString("\$\$EVENT_TYPE")
            val localId = event.optString("\$\$EVENT_LOCAL_ID")
            // Bookkeeping keys are stripped from the caller's event before it is queued. Events
            // without "$$EVENT_TYPE" are not queued, but their app id is still returned.
            if (eventName.isNotEmpty()) {
                event.remove("\$\$EVENT_TYPE")
                event.remove("\$\$EVENT_LOCAL_ID")
                event.remove("\$\$APP_ID")
                EventLogViewModel.getInstance().addEvent(
                    LogEntry(
                        appIdStr,
                        eventName,
                        localId,
                        event,
                        state,
                        0
                    )
                )
            }
            return appIdStr
        }

        fun updateUploadStatus(appIdStr: String, event: JSONObject) {
            val status = event.optString("\$\$UPLOAD_STATUS")
            val localIds = HashSet<String>()
            // Ids come either from a collection, assumed to hold strings, or from a JSON array.
            if (event.has("\$\$EVENT_LOCAL_IDS")) {
                event.opt("\$\$EVENT_LOCAL_IDS")?.let {
                    @Suppress("UNCHECKED_CAST") localIds.addAll(it as Iterable<String>)
                }
            } else {
                val array = event.optJSONArray("\$\$EVENT_LOCAL_ID_ARRAY")
                array?.let {
                    for (i in 0 until it.length()) {
                        localIds.add(it.optString(i))
                    }
                }
            }
            if (localIds.isNotEmpty()) {
                EventLogViewModel.getInstance().updateUploadStatus(localIds, status)
                if (appIdStr.isNotEmpty()) {
                    // Each app id keeps one "S:" or "F:" entry that reflects the last status. For
                    // example, a success for 123 replaces "F:123" with "S:123". Any status other
                    // than "success", including empty, counts as failure.
                    val options = EventLogViewModel.getInstance().idOptions.value?.toMutableList() ?: mutableListOf()
                    val sid = "S:$appIdStr"
                    val fid = "F:$appIdStr"
                    if (status == "success") {
                        options.remove(fid)
                        if (!options.contains(sid)) {
                            options += sid
                        }
                    } else {
                        options.remove(sid)
                        if (!options.contains(fid)) {
                            options += fid
                        }
                    }
                    // `postValue` allows this update to come from any thread.
                    EventLogViewModel.getInstance().idOptions.postValue(options)
                }
            }
        }
    }
}
