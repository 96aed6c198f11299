package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment

/**
 * Status row [label] ("自定义埋点采集" by default): normal once the SDK received an event of the app
 * (typeOptions).
 */
internal open class EventStatusObserver(
    private val fragment: StatusFragment,
    private val appId: String,
    private val rows: MutableMap<String, String>,
    private val label: String = "自定义埋点采集"
) : Observer<List<String>> {
    override fun onChanged(options: List<String>) {
        // Rows are only ever set to normal; a list without the marker leaves them unchanged.
        if (!options.contains("S:$appId")) return
        rows[label] = "S:正常"
        // Redraws from the map passed in, so rows other observers wrote into the same map show
        // too.
        fragment.showModuleStatus(rows)
    }
}
