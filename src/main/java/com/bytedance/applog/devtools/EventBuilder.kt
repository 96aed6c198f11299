/*
 * Collects event params fluently, skipping null values, then report sends the name and params to
 * DevToolsAnalytics.
 */
package com.bytedance.applog.devtools

import org.json.JSONObject

internal class EventBuilder(val eventName: String) {
    internal val params = JSONObject()

    fun put(key: String, value: Any?): EventBuilder {
        if (value != null) {
            params.put(key, value)
        }
        return this
    }

    fun report() {
        DevToolsAnalytics.trackEvent(eventName, params)
    }
}
