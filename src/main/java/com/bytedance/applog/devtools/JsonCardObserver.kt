/*
 * Observer that refills a ConfigCardView each time its JSON LiveData changes. The card is reset
 * with showPlaceholder and then gets either a formatted JsonView plus a copy listener for that
 * object, or a PlaceholderView when the object is null or empty.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import com.bytedance.applog.devtools.ui.component.JsonView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import org.json.JSONObject

class JsonCardObserver(
        private val owner: BaseInfoItem,
        private val cardView: ConfigCardView
) : Observer<JSONObject?> {

    override fun onChanged(json: JSONObject?) {
        cardView.showPlaceholder()
        // Only a non-null object with at least one key gets a JsonView.
        if (json != null && json.length() > 0) {
            JsonView(owner.body.context, null).apply {
                updateJson(json, false, true)
                setPaddingVertical(DevToolsUtils.dpToPx(owner.body.context, 12f).toInt())
                setJsonBackground(R.drawable.applog_devtools_info_item_bg)
                cardView.addView(this)
            }
            // The listener is replaced only for non-empty data, so after an empty update the card
            // keeps the previous listener.
            cardView.setListener(ConfigCopyListener(json))
        } else {
            cardView.addView(PlaceholderView(owner.body.context))
        }
    }
}
