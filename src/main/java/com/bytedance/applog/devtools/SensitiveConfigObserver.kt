/*
 * Rebuilds a config card like the plain config observer, but marks device identifier keys as
 * sensitive and renders nested JSON with the row's JSON view.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import org.json.JSONArray
import org.json.JSONObject

class SensitiveConfigObserver(
    val presenter: BaseInfoItem,
    val cardView: ConfigCardView
) : Observer<JSONObject?> {

    override fun onChanged(config: JSONObject?) {
        cardView.showPlaceholder()
        if (config == null || config.length() == 0) {
            cardView.addView(PlaceholderView(presenter.body.context))
            return
        }
        for (key in config.keys()) {
            val value = config.opt(key)
            val row = cardView.addRow(key)
            // Keys listed in DEVICE_ID_KEYS get a tip in addition to their normal binding.
            if (key in DevToolsUtils.DEVICE_ID_KEYS) {
                row.setTip("敏感参数")
            }
            when (value) {
                is Boolean ->
                    presenter.bindToggle(config, key, row)
                is JSONObject, is JSONArray -> {
                    // Empty arrays fall back to text binding and continue skips setJson; empty
                    // objects still go to setJson.
                    if (value is JSONArray && value.length() <= 0) {
                        presenter.bindText(
                            config, key, row
                        )
                        continue
                    }
                    // Non-empty arrays and every JSONObject are shown as JSON with no toggle or
                    // text binding.
                    row.setJson(value)
                }
                else -> presenter.bindText(
                    config, key, row
                )
            }
        }
    }
}
