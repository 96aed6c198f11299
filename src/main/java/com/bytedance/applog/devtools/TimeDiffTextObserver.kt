package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import org.json.JSONObject

/**
 * Shows the difference between server time and local time, in ms, from a server time sync payload.
 */
internal class TimeDiffTextObserver(private val textView: TextInfoItemView) : Observer<JSONObject> {
    override fun onChanged(json: JSONObject) {
        // "diff" is used when present, else serverTime - localTime; e.g. 1500 and 1200 give
        // "300ms", and a payload with neither gives "0ms".
        textView.setText("${json.optLong("diff", json.optLong("serverTime") - json.optLong("localTime"))}ms")
    }
}
