/*
 * Shows a dev tools entry whose tip counts the keys under "custom" in the current app's debug
 * info, and whose view opens that object from the instance header as a JSON dialog. onAttach
 * starts watching the current app id. On each id change, the count observer moves from the
 * previous app's debug info LiveData to the new app's, so the tip follows one app at a time.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.bytedance.applog.AppLogManager
import org.json.JSONObject

class CustomParamsItem : DevToolsPage(
    R.drawable.applog_devtools_console_item_icon_header_custom_view,
    "查看公参"
) {
    private val customObserver = object : Observer<JSONObject?> {
        override fun onChanged(json: JSONObject?) {
            // A null json, or one without a "custom" object, shows 0; a custom object with keys a
            // and b shows 2.
            setTip("${json?.optJSONObject("custom")?.length() ?: 0}参数")
        }
    }

    private var debugInfo: LiveData<JSONObject?>? = null

    private val appIdObserver: Observer<String> = object : Observer<String> {
        override fun onChanged(value: String) {
            // Follows the debug info of whichever app id is current, leaving the earlier app's.
            debugInfo?.removeObserver(customObserver)
            debugInfo = AppState.getOrCreateApp(value).debugInfoLive.also { it.observeForever(customObserver) }
        }
    }

    override fun onAttach() {
        AppState.currentAppId.observeForever(appIdObserver)
    }

    override fun onCreateView(view: View) {
        // Reads the header when the view is created, not from the observed debug info; with no
        // instance or no header nothing is shown.
        val instance = AppLogManager.getInstance(AppState.currentAppId.value)
        val header = instance?.header
        if (header != null) {
            header.optJSONObject("custom")?.let {
                DevToolsDialog.factory.showJsonDialog(it)
                // Returning here skips the toast, which is reached only when a header exists but
                // has no custom object.
                return
            }
            Toast.makeText(view.context, "无任何自定义公参", Toast.LENGTH_SHORT).show()
        }
    }
}
