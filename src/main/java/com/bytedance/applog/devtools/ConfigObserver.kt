/*
 * Renders a JSON config into a card each time the observed value changes. The card is reset first.
 * A null or empty object yields a placeholder view. Otherwise each key gets a row, bound as a
 * toggle for Boolean values and as text for anything else.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import org.json.JSONObject

class ConfigObserver<T>(
    val section: BaseInfoItem,
    val card: ConfigCardView
) : Observer<T?> {
    override fun onChanged(data: T?) {
        // A non-null value that is not a JSONObject throws ClassCastException here.
        val config = data as JSONObject?
        card.showPlaceholder()
        if (config == null || config.length() == 0) {
            card.addView(PlaceholderView(section.body.context))
        } else {
            val keys = config.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val o = config.opt(key)
                val row = card.addRow(key)
                if (o is Boolean) {
                    section.bindToggle(config, key, row)
                } else {
                    section.bindText(config, key, row)
                }
            }
        }
    }
}
