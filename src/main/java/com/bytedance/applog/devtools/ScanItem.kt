/*
 * Adds a console item that launches a barcode scan and hands the scanned string to a stack of
 * handlers. onCreateView registers a callback in ScanRequest.callbacks, builds an intent for the
 * capture activity with the session id and the request's extras, and starts it for a result. When
 * the callback gets a non-null result for its own session, dispatchResult tries the handlers
 * newest first until one returns true. The built-in handler is added first, so it runs last and
 * always returns true.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast

import com.bytedance.applog.devtools.thirdparty.zxing.barcodescanner.CaptureActivity
import com.bytedance.applog.devtools.ui.activity.WebViewActivity

import java.io.Serializable

class ScanItem :
    ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_scan, "扫一扫") {

    val handlers: MutableList<ScanResultHandler> = ArrayList()

    init {
        // The default handler opens a valid URI in WebViewActivity and otherwise shows the result
        // in a toast. It returns true even when the context is not an Activity, so it ends the
        // chain.
        handlers.add(0, object : ScanResultHandler {
            override fun handle(result: String): Boolean {
                val ctx = this@ScanItem.context
                if (ctx is Activity) {
                    if (DevToolsUtils.isValidUri(result)) {
                        val intent = Intent(ctx, WebViewActivity::class.java)
                        intent.putExtra("url", result)
                        ctx.startActivity(intent)
                    } else {
                        Toast.makeText(ctx, "扫码结果：$result", Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }
        })
    }

    override fun onCreateView(view: View) {
        val activity = view.context as Activity
        val request = ScanRequest(activity)
        val callback = object : ScanResultCallback {
            override fun onResult(sessionId: Int, result: String?) {
                // Results from another session are ignored. Any call still unregisters this
                // callback below, so it fires at most once.
                if (sessionId == request.sessionId.get()) {
                    if (result != null) {
                        dispatchResult(result)
                    }
                }
                ScanRequest.callbacks.remove(this)
            }
        }
        ScanRequest.callbacks.add(callback)

        // Fall back to the bundled capture screen and remember it on the request
        if (request.captureClass == null) {
            request.captureClass = CaptureActivity::class.java
        }
        val intent =
            Intent(request.activity, request.captureClass).apply {
                action = "com.bytedance.applog.devtools.thirdpart.zxing.core.client.android.SCAN"
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)
                // The session id travels with the intent so the result can be matched back to this
                // request.
                putExtra("zxing_session_id", request.sessionId.get())
                for (e in request.extras) {
                    val key = e.key
                    // Boxed primitives are cast to Serializable to pick that putExtra overload; a
                    // Bundle goes in as a bundle, and anything else is sent as its toString(), so
                    // a list [1, 2] arrives as the string "[1, 2]".
                    when (val boxedValue = e.value) {
                        is Int -> putExtra(key, boxedValue as Serializable)
                        is Long -> putExtra(key, boxedValue as Serializable)
                        is Boolean -> putExtra(key, boxedValue as Serializable)
                        is Double -> putExtra(key, boxedValue as Serializable)
                        is Float -> putExtra(key, boxedValue as Serializable)
                        is Bundle -> putExtra(key, boxedValue)
                        else -> putExtra(key, boxedValue.toString())
                    }
                }
            }
        request.activity.startActivityForResult(intent, request.requestCode)
    }

    fun dispatchResult(result: String) {
        // Copies and reverses the list, so later-added handlers get priority without reordering
        // handlers itself; with [default, A, B] the order tried is B, A, default, stopping at the
        // first true.
        val list = ArrayList<ScanResultHandler>()
        list.addAll(handlers)
        list.reverse()
        for (handler in list) {
            if (handler.handle(result)) {
                break
            }
        }

    }
}
