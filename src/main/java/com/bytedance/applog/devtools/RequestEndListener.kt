/*
 * Turns a request-end JSON payload into the completion of a stored network request. Non-JSON data
 * and payloads with an empty "nid" are dropped. The rest goes to NetworkLogStore, with the status
 * code defaulting to -1 and the time to now.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus
import org.json.JSONObject

// 请求结束监听器
object RequestEndListener : EventBus.Subscription {

    override fun sub(data: Any?) {

        if (data !is JSONObject) return

        if (DevToolsUtils.isAppIdMatch(data)) {
            return
        }

        // 校验Id
        val requestId = data.optString("nid")
        if (requestId.isEmpty()) return

        val statusCode = data.optInt("statusCode", -1)
        val responseString = data.optString("responseString")
        // Passed on only when it is a ByteArray; any other value becomes null.
        val responseByte = data.opt("responseByte")
        val time = data.optLong("time", System.currentTimeMillis())
        val header = data.optJSONObject("header")
        NetworkLogStore.instance.completeRequest(
            DevToolsUtils.getAppIdFromJson(data),
            requestId,
            statusCode,
            responseString,
            responseByte as? ByteArray,
            header,
            time
        )
    }

}
