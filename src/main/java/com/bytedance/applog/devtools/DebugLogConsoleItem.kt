package com.bytedance.applog.devtools

import android.view.View

class DebugLogConsoleItem : ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_debug_log,
    "调试日志") {

    override fun onAttach() {
        // Observing forever means this item never unregisters; each log list update is posted to
        // the UI executor.
        listener = View.OnClickListener { DebugLogPage(shown).show() }

        LogCollector.getInstance().logs.observeForever { uiExecutor.post(LogLevelUpdateAction(this, it)) }
    }

}
