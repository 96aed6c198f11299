/*
 * Replays a tapped AB test history key: it fills the keyword input, puts the cursor at its end and
 * focuses it, refilters the current app's experiment view model, and logs the click as an event.
 */
package com.bytedance.applog.devtools

import android.view.View
import org.json.JSONObject

internal class AbTestHistoryClick(private val key: String,
                                  private val observer: AbTestHistoryObserver) :
    View.OnClickListener {
    override fun onClick(v: View?) {
        observer.page.keywordInput.setText(key)
        observer.page.keywordInput.setSelection(key.length)
        observer.page.keywordInput.requestFocus()
        val currentAppId = AppState.currentAppId.value
        // With no current app id the view model is skipped, but the input still changes and the
        // event is still sent.
        if (currentAppId != null) {
            val abVm = AbTestViewModel.get(currentAppId)
            abVm.keyword = key
            abVm.refreshVisible()
        }
        val json = JSONObject()
        json.put("key", key)
        DevToolsAnalytics.trackEvent("click_abtest_history", json)
    }
}
