/*
 * Clears the log list in two steps: a click opens a confirm dialog, and its confirm button runs
 * the nested listener, which then refreshes the channel.
 */
package com.bytedance.applog.devtools

import android.view.View

class ClearClickListener : View.OnClickListener {
    companion object {
        val clearClickListener = ClearClickListener()
    }

    override fun onClick(v: View) {
        DevToolsDialog.factory.showDialog(
            "确认清空列表？",
            "确认后日志将清空",
            "清空",
            "取消",
            ClearConfirmListener.confirmListener
        )
    }

    class ClearConfirmListener : View.OnClickListener {
        companion object {
            val confirmListener = ClearConfirmListener()
        }

        override fun onClick(v: View) {
            val channelManager = ChannelManager.getInstance()
            // Either drop the stored logs, or keep them and set the first index to the current log
            // count, e.g. 5 logs gives index 5.
            if (AppLogDevTools.isRemoveLogWhenClear()) {
                channelManager.logs.clear()
            } else {
                channelManager.setFirstIndex(channelManager.logs.size)
            }
            channelManager.refresh()
        }
    }
}
