package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment

/**
 * Status row "数据本地缓存": normal once the SDK saved an event of the app to its database (nameOptions).
 */
internal class EventCountObserver(
    private val fragment: StatusFragment,
    private val appId: String,
    private val rows: MutableMap<String, String>
) : Observer<List<String>> {
    override fun onChanged(options: List<String>) {
        if (!options.contains("S:$appId")) return
        rows["数据本地缓存"] = "S:正常"
        fragment.showModuleStatus(rows)
    }
}
