package com.bytedance.applog.devtools

import org.json.JSONObject
import java.text.SimpleDateFormat

internal class Condition(
    val appId: String,
    val requestId: String,
    val url: String,
    val method: HttpMethod, val requestBody: JSONObject?,
    val params: JSONObject?,
    val createdTime: Long
) {

    companion object

    var responseCode = 0
    var responseJson: JSONObject? = null
    var headerJson: JSONObject? = null
    var responseString: String? = null
    var startTime = 0L
    var state = RequestState.REQUESTING
    /**
     * Starts as the length of params' JSON text, or 0 when params is null.
     */
    var bodyLength = this.params?.toString()?.length ?: 0

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    internal val dateFormat: ThreadLocal<SimpleDateFormat> = ThreadLocalDateFormat()

    private class ThreadLocalDateFormat : ThreadLocal<SimpleDateFormat>() {
        override fun initialValue(): SimpleDateFormat {
            return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        }
    }

    /**
     * Any code outside 200..299 counts as an error, including the initial 0.
     */
    internal fun isHttpError(): Boolean {
        return this.responseCode !in 200..299
    }
}
