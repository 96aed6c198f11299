/*
 * Shows one event's JSON in a dialog page whose close button dismisses the hosting dialog.
 */
package com.bytedance.applog.devtools

import android.view.View
import com.bytedance.applog.devtools.ui.component.EventJsonView

class EventJsonDialog(
    val appId: String,
    val eventData: LogEntry?
) : BaseDialogPage(
    R.layout.applog_devtools_event_jsonview
) {
    override fun bindView(dialog: DevToolsDialog, view: View) {
        // If the event is null or the view is another type, nothing is bound, including the close
        // button.
        if (view is EventJsonView && eventData != null) {
            view.setEvent(appId, eventData)
            view.setCloseOnClickListener(CloseClickListener(dialog))
        }
    }

    class CloseClickListener(
        val dialog: DevToolsDialog
    ) : View.OnClickListener {
        override fun onClick(view: View) {
            dialog.dismiss()
        }
    }
}
