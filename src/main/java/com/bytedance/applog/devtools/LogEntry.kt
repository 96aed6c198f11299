/*
 * Wraps one logged event as a display record. The event name, serialized text and timestamp are
 * derived once from the JSON at construction. The display name, validation count and priority come
 * from the EventChecker for the entry's app ID. computeParamCount runs in init and can be called
 * again later; with a null or empty appId it does nothing, so the passed paramCount stays and
 * priority stays null.
 */
package com.bytedance.applog.devtools

import java.text.SimpleDateFormat
import java.util.Locale

import org.json.JSONObject

class LogEntry(
    var appId: String?,
    @JvmField val type: String,
    @JvmField val id: String,
    var json: JSONObject,
    @JvmField var progress: EventStatus,
    var paramCount: Int
) {
    /**
     * Chosen by type: EVENT_V1 reads "tag", LOG_DATA reads "log_type", and an unknown type uses
     * the "event" field or else the type itself.
     */
    @JvmField
    var eventName: String = when(type) {
        "LAUNCH", "TERMINATE" -> type.lowercase(Locale.ROOT)
        "LOG_DATA" -> json.optString("log_type")
        "TRACE", "PROFILE", "EVENT_V3" -> json.optString("event")
        "EVENT_V1" -> json.optString("tag")
        else -> json.optString("event", type)
    }
    /**
     * Computed once, so reassigning json does not update it.
     */
    var jsonText: String = json.toString()
    val dateFormatter: ThreadLocal<SimpleDateFormat> = DateFormatHolder()
    val timeMillis: Long = run {
        // Prefers local_time_ms, then timestamp. A datetime that fails to parse yields the current
        // time, and any remaining zero is also replaced by the current time.
        var time = json.optLong("local_time_ms", json.optLong("timestamp", 0))
        if (time == 0L && json.has("datetime")) {
            time = try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                    .parse(json.optString("datetime"))?.time ?: 0L
            } catch (t: Throwable) {
                System.currentTimeMillis()
            }
        }
        if (time == 0L) {
            time = System.currentTimeMillis()
        }
        time
    }
    var priority: Int? = null

    init {
        computeParamCount()
    }

    /**
     * Lookup order is checker display name (skipping "null"), then built-in labels for launch,
     * terminate and bav2b events, then PROFILE or TRACE labels, then the raw event name.
     */
    fun getDisplayName(): String {
        var displayName: String?
        val checker = getNonEmptyAppId()?.let { EventChecker.getInstance(it) }
        displayName = checker?.eventMap?.get(eventName)?.displayName
            ?.takeIf { it.lowercase(Locale.ROOT) != "null" }
        if (!displayName.isNullOrEmpty()) {
            return displayName
        }
        displayName = when (val key = eventName.uppercase(Locale.ROOT)) {
            "LAUNCH" -> if (json.optBoolean("is_background", false)) "应用启动（后台）" else "应用启动（前台）"
            "TERMINATE" -> "应用退出"
            "BAV2B_CLICK" -> "点击事件(全埋点)"
            "BAV2B_PAGE" ->
                if (json.optJSONObject("params")?.optInt("duration", 0)?.let { it > 0 } == true) "页面退出"
                else "页面进入"
            else -> null
        }
        if (displayName != null) return displayName
        if (type == "PROFILE") return "用户属性"
        if (type == "TRACE") return "AppLog监控埋点"
        return eventName
    }

    fun getNonEmptyAppId() = appId?.takeIf { it.isNotEmpty() }

    fun computeParamCount() {
        val appId = getNonEmptyAppId() ?: return
        val checker = EventChecker.getInstance(appId)
        var count = 0
        // Bit 1 marks a bad event name, and each bad property adds one, so a bad name plus two bad
        // properties gives 3.
        if (checker.validateEventName(eventName)?.isNotEmpty() == true) {
            count = count or 1
        }
        val params = json.optJSONObject("params")
        if (params != null) {
            params.keys().forEach { key ->
                val value = params.get(key)
                val result = checker.validateProperty(eventName, key, value)
                if (result?.isNotEmpty() == true) {
                    count++
                }
            }
        }
        paramCount = count
        priority = checker.eventMap[eventName]?.status
    }
}
