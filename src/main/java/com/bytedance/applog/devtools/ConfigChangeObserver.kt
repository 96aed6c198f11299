/*
 * Rebuilds a config card from each new JSON value: a null or empty object shows a placeholder, and
 * otherwise each key gets a row bound by the presenter.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import org.json.JSONObject

class ConfigChangeObserver(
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
            // Only Boolean values get a toggle; strings, numbers and nested objects or arrays all
            // go through text binding.
            when (value) {
                is Boolean ->
                    presenter.bindToggle(config, key, row)
                else -> presenter.bindText(
                    config, key, row
                )
            }
        }
    }
}
