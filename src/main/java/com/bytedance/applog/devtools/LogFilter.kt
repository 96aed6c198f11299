package com.bytedance.applog.devtools

import com.bytedance.applog.log.ILogProcessor
import com.bytedance.applog.log.LogInfo

class LogFilter : ILogProcessor {
    override fun onLog(log: LogInfo) {
        // Logs whose appId equals DevToolsUtils.appId are dropped; all others go to the channel.
        if (log.appId == DevToolsUtils.appId) {
            return
        }
        ChannelManager.getInstance().addLog(log)
    }
}
