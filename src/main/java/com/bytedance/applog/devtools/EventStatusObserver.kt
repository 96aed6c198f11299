package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment

/**
 * Status row "自定义埋点采集": normal once the SDK received an event of the app (typeOptions).
 */
internal class EventStatusObserver(
    private val fragment: StatusFragment,
    private val appId: String,
    private val rows: MutableMap<String, String>
) : Observer<List<String>> {
    override fun onChanged(options: List<String>) {
        if (!options.contains("S:$appId")) return
        rows["自定义埋点采集"] = "S:正常"
        fragment.showModuleStatus(rows)
    }
}
