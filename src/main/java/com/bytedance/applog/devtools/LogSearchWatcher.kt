/*
 * Forwards every edit of the log search box to ChannelManager as its keyword and refreshes it.
 * Non-empty text is also tracked as a devtools_search_log event with the text under "key".
 */
package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

class LogSearchWatcher : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        if (s == null) {
            return
        }
        val text = s.toString()
        ChannelManager.getInstance().keyword = text
        ChannelManager.getInstance().refresh()

        // Clearing the box still refreshes the list with an empty keyword but is not tracked.
        if (text.length > 0) {
            val params = JSONObject()
            params.put("key", text)
            DevToolsAnalytics.trackEvent("devtools_search_log", params)
        }
    }
}
