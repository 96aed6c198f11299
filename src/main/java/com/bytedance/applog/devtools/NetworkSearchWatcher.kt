/*
 * Text watcher that writes the search box text into NetworkLogStore as its keyword and refreshes
 * the list after every edit.
 */
package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

class NetworkSearchWatcher : TextWatcher {

    override fun afterTextChanged(s: Editable?) {
        val text = s.toString()
        val store = NetworkLogStore.instance
        store.keyword = text
        store.refreshList()

        // Clearing the box still refreshes the list but sends no search analytics event.
        if (text.isNotEmpty()) {
            val params = JSONObject()
            params.put("key", text)
            DevToolsAnalytics.trackEvent("devtools_search_net", params)
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
