package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment

/**
 * Status row "埋点数据发送" from the app's marker of its last upload, "S:<appId>" or "F:<appId>".
 */
internal class EventUploadObserver(
    private val fragment: StatusFragment,
    private val appId: String,
    private val rows: MutableMap<String, String>
) : Observer<List<String>> {
    override fun onChanged(options: List<String>) {
        // Success is checked first, so if both markers are present the row shows success.
        if (options.contains("S:$appId")) {
            rows["埋点数据发送"] = "S:正常"
        } else if (options.contains("F:$appId")) {
            rows["埋点数据发送"] = "E:上报失败"
            // Only a failure sets the error flag; nothing in this observer clears it.
            fragment.localError = true
        } else {
            // With neither marker for this app, the rows and the badge are left as they were.
            return
        }
        fragment.showModuleStatus(rows)
    }
}
