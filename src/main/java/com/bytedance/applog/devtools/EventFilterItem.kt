/*
 * Console item that opens the event filter page when clicked and hands every ignored-events update
 * to a QueueSizeAction run on the main thread.
 */
package com.bytedance.applog.devtools

import android.view.View

internal class EventFilterItem : ClickableConsoleItem(
    R.drawable.applog_devtools_console_item_icon_event_filter,
    "事件过滤"
) {

    override fun onAttach() {
        // One shared listener instance serves every item.
        listener = EventFilterClickListener.instance
        EventLogViewModel.getInstance().ignoredEvents.observeForever {
            // LiveData may deliver on the main thread; the update is still posted to it.
            DevToolsUtils.postToMainThread(QueueSizeAction(this, it))
        }
    }

    class EventFilterClickListener : View.OnClickListener {
        companion object {
            val instance = EventFilterClickListener()
        }
        override fun onClick(v: View?) {
            FloatingPanel.show(EventFilterPage())
        }
    }
}
