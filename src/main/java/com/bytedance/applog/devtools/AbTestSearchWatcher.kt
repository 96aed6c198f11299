/*
 * Feeds the search box text into the A/B test view model of the current app, and records non-empty
 * searches as analytics events; only afterTextChanged does any work, while the other two
 * TextWatcher callbacks are empty.
 */
package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

class AbTestSearchWatcher : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        s?.let {
            val keyword = s.toString()
            // Filtering is skipped while no app id is selected.
            AppState
                .currentAppId
                .value
                ?.let {
                    val model = AbTestViewModel.get(it)
                    model.keyword = keyword
                    model.refreshVisible()
                }
            if (keyword.isNotEmpty()) {
                DevToolsAnalytics.trackEvent("devtools_search_abconfig",
                    JSONObject().apply {
                        put("key", keyword)
                    })
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
