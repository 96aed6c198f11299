package com.bytedance.applog.devtools

import android.view.View

class DebugLogConsoleItem : ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_debug_log,
    "调试日志") {

    override fun onAttach() {
        // Observing forever means this item never unregisters; each log list update is posted to
        // the main thread.
        listener = View.OnClickListener { LogFragment(shown).show() }

        ChannelManager.getInstance().logsLiveData.observeForever { DevToolsUtils.postToMainThread(LogLevelUpdateAction(this, it)) }
    }

}
