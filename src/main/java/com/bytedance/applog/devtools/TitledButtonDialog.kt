/*
 * Builds a dialog page with a title and one button per map entry, in the map's iteration order,
 * each followed by a spacer.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class TitledButtonDialog(
    private val title: String,
    private val buttons: Map<String, ClickListener>
) : BaseDialogPage(R.layout.applog_devtools_dialog_button_selector) {
    /**
     * Wraps a button action so that the dialog closes after the action has run.
     */
    private class DismissOnClickAction(
        private val delegate: ClickListener,
        private val dialog: DevToolsDialog
    ) : ClickListener {

        override fun onClick() {
            delegate.onClick()
            dialog.dismiss()
        }
    }

    override fun bindView(dialog: DevToolsDialog, view: View) {
        val container = view.findViewById<LinearLayout>(R.id.container)
        val pageTitle = view.findViewById<TextView>(R.id.title)
        pageTitle.text = title
        for ((title, action) in buttons) {
            container.addView(
                SelectorButton(
                    view.context, title, DismissOnClickAction(action, dialog)
                )
            )
            // A 1 by 36 spacer is added after every button, including the last.
            container.addView(BlankView(view.context, 1, 36))
        }
    }

}
