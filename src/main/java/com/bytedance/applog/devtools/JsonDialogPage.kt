/*
 * Shows the given JSON in a JsonView root and dismisses the dialog on its close action; any other
 * root view binds nothing.
 */
package com.bytedance.applog.devtools

import android.view.View
import com.bytedance.applog.devtools.ui.component.JsonView
import org.json.JSONObject

class JsonDialogPage(private val json: JSONObject) : BaseDialogPage(R.layout.applog_devtools_jsonview) {
    override fun bindView(dialog: DevToolsDialog, view: View) {
        if (view is JsonView) {
            view.setJson(json)
            view.setCloseOnClickListener {
                dialog.dismiss()
            }
        }
    }
}
