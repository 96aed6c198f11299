/*
 * Fetches event metadata for the current app on a background thread after a click, with a progress
 * dialog shown meanwhile. The click first requires a live activity, a selected app and stored
 * credentials. The fetch stores a non-empty result with a timestamp, publishes it to the app's
 * live data, and posts a success or failure task to the UI thread.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.app.ProgressDialog
import android.view.View
import android.widget.Toast

import com.bytedance.applog.devtools.ui.EventFragment

import kotlin.concurrent.thread

import org.json.JSONArray

class MetaDataClickListener(val fragment: EventFragment) : View.OnClickListener {
    class MetaDataFetchAction(
        val appId: String,
        val dialog: ProgressDialog,
        val outer: MetaDataClickListener
    ) : () -> Unit {

        override fun invoke() {
            var output = RestClient.instance.queryEventMeta(appId, true)
            if (output.length() > 0) {
                // The cache key is per app: event_meta@ followed by the app ID.
                LocalStore.putStringWithTimestamp("event_meta@$appId", output.toString())
            } else {
                output = JSONArray()
            }
            if (output.length() > 0) {
                AppState.getOrCreateApp(appId).eventMetaLive.postValue(output)
                DevToolsDialog.activityRef?.get()?.runOnUiThread(MetaFetchSucceededTask(this))
            } else DevToolsDialog.activityRef?.get()?.runOnUiThread(MetaFetchFailedTask(this))
            // The dialog is dismissed after either outcome.
            dialog.dismiss()
        }
    }

    override fun onClick(v: View?) {
        val context = fragment.context
        if (context is Activity && context.isFinishing) return
        val appId = AppState.currentAppId.value ?: return
        if (!RestClient.credentials.containsKey(appId)) {
            Toast.makeText(fragment.context, "获取元数据前请先设置AK&SK", Toast.LENGTH_LONG).show()
            return
        }
        val progressDialog = ProgressDialog(fragment.context)
        progressDialog.setMessage("正在获取元数据...")
        progressDialog.show()
        thread(block = MetaDataFetchAction(appId, progressDialog, this))
    }
}
