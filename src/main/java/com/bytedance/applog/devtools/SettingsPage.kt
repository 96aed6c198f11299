/*
 * Settings panel whose bindView fills the item list from current SDK, devtools config and local
 * store values, then attaches a vertical list. The adapter is built over this same list instance,
 * so the rows added in bindView are exactly what it shows, in the order given.
 */
package com.bytedance.applog.devtools

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.AppLog

internal class SettingsPage :
    FloatingPanel(R.layout.applog_devtools_settings, "DevTools设置") {
    val items = mutableListOf<SettingItem>()
    private val adapter = SettingsAdapter(items)

    override fun onPop() {
    }

    override fun bindView(view: View) {
        items.addAll(listOf<SettingItem>(
            run {
                // Debugging shows the SDK's devtools mode, which this switch sets.
                DebugSwitchItem(AppLog.isDevToolsEnable())
            },
            run {
                // Int.MAX_VALUE means no limit and shows as the first choice. Any other value
                // shows as its number, even when it is not one of the listed choices.
                val logQueueSize = DevToolsConfig.cacheEventMaxNum.let {
                    if (it == Int.MAX_VALUE) "不限" else it.toString()
                }
                CacheLimitItem(
                    logQueueSize,
                    listOf("不限", "5000", "2000", "1000", "500", "200")
                )
            },
            run {
                FloatingButtonItem(AppLogDevTools.isFloatingButtonVisible())
            },
            run {
                // A list setting of 1 is shown as debug mode being on.
                DebugModeItem(DevToolsConfig.floatingEventListVisible == 1)
            },
            run {
                FloatingEventsSetting(
                    DevToolsConfig.floatingEventListSize, listOf("5", "10", "15", "20")
                )
            },
            run {
                // Both ignore flags read as false when nothing has been stored yet.
                TraceIgnoreItem(LocalStore.getBoolean("ignore_trace_event_switch", false))
            },
            run {
                BavIgnoreItem(LocalStore.getBoolean("ignore_bav_event_switch", false))
            },
        ))
        view.findViewById<RecyclerView>(R.id.list).apply {
            adapter = this@SettingsPage.adapter
            layoutManager = LinearLayoutManager(view.context)
        }
    }
}
