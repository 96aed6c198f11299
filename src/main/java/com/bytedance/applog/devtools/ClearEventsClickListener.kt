/*
 * Asks for confirmation, then clears the shared event log view model.
 */
package com.bytedance.applog.devtools

import android.view.View

object ClearEventsClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        DevToolsDialog.factory.showDialog("确认清空列表？",
            "确认后事件将清空",
            "清空",
            "取消",
            ClearConfirmListener)
    }

    private object ClearConfirmListener : View.OnClickListener {

        override fun onClick(v: View?) {
            val viewModel = EventLogViewModel.getInstance()
            // Either drops all events, or keeps them and moves firstIndex to the current end; e.g.
            // with 50 events, firstIndex becomes 50.
            if (AppLogDevTools.isRemoveEventWhenClear()) {
                viewModel.events.clear()
                viewModel.firstIndex = 0
            } else {
                viewModel.firstIndex = viewModel.events.size
            }
            viewModel.refreshFilteredEvents()
        }
    }
}
