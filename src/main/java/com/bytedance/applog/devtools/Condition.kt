package com.bytedance.applog.devtools

import org.json.JSONObject
import java.text.SimpleDateFormat

class Condition(
    val appId: String,
    val requestId: String,
    val url: String,
    val method: HttpMethod, val requestBody: JSONObject?,
    val params: JSONObject?,
    val startTime: Long
) {

    companion object {
        /**
         * Builds a request record from the SDK's request-begin event; null without "nid" or "url".
         */
        fun fromJson(json: JSONObject): Condition? {
            val nid = json.optString("nid", "")
            val url = json.optString("url", "")
            if (nid.isEmpty() || url.isEmpty()) {
                return null
            }
            val method = if (json.optString("method").equals("POST", true)) HttpMethod.POST else HttpMethod.GET
            return Condition(
                json.optString("appId", ""), nid, url, method, json.optJSONObject("body"),
                json.optJSONObject("header"), json.optLong("time", System.currentTimeMillis())
            )
        }
    }

    var responseCode = 0
    var responseJson: JSONObject? = null
    var headerJson: JSONObject? = null
    var responseString: String? = null
    var endTime = 0L
    var state = RequestState.REQUESTING
    /**
     * Starts as the length of the request body's JSON text, or 0 when there is no body.
     */
    var bodyLength = this.requestBody?.toString()?.length ?: 0

    internal val dateFormat: ThreadLocal<SimpleDateFormat> = DateFormatHolder()

    /**
     * Any code outside 200..299 counts as an error, including the initial 0.
     */
    internal fun isHttpError(): Boolean {
        return this.responseCode !in 200..299
    }
}
