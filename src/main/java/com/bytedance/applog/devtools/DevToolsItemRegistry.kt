/*
 * Builds the DevTools console's item list and routes scanned strings to actions. getConsoleItems
 * creates a new list on each call, in a fixed display order, and wires the scan item to
 * handleScheme. handleScheme recognises two kinds of string. A simulator link is resolved over the
 * network on a background thread into a SimulateLaunchActivity launch. A URI carrying both _r_d_
 * and _r_c_k_ parameters is merged into a WebView found in the current activity, or else opened in
 * WebViewActivity, and findWebView and appendQueryParams serve this second path.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.bytedance.applog.devtools.ui.activity.WebViewActivity
import com.bytedance.applog.simulate.SimulateLaunchActivity
import org.json.JSONObject
import java.lang.reflect.Method

object DevToolsItemRegistry {
    /**
     * Items appear in insertion order; all are new objects except BigEventStatItem.instance, which
     * is shared across calls.
     */
    fun getConsoleItems(): List<DevToolsPage> {
        val consoleItemList = mutableListOf<DevToolsPage>()
        val settingsConsoleItem: ClickableConsoleItem = ClickableConsoleItem(
            R.drawable.applog_devtools_console_item_icon_devtools_setting,
            "DevTools设置",
            View.OnClickListener {
                FloatingPanel.show(SettingsPage())
            }
        )
        val debugItem = DebugLogConsoleItem()
        val captureConsoleItem: NetworkCaptureConsoleItem = NetworkCaptureConsoleItem()
        consoleItemList.add(settingsConsoleItem)
        consoleItemList.add(debugItem)
        consoleItemList.add(captureConsoleItem)
        val configInfoItem: ClickableConsoleItem = ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_app_info, "配置信息",
            View.OnClickListener {
                FloatingPanel.show(BaseInfoItem())
            }
        )
        consoleItemList.add(configInfoItem)
        val scanItem: ScanItem = ScanItem()
        // Hands scanned text and a context to handleScheme through FunctionResultHandler.
        scanItem.handlers.add(FunctionResultHandler(scanItem) { s, context -> handleScheme(s, context) })
        consoleItemList.add(scanItem)
        val abTestPageItem: ClickableConsoleItem = ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_ab_localtest, "实验分流",
            View.OnClickListener {
                FloatingPanel.show(AbTestPage())
            }
        )
        consoleItemList.add(abTestPageItem)
        consoleItemList.add(AbTestRefreshItem())
        consoleItemList.add(FlushLogAction())
        consoleItemList.add(EventStatisticEntry())
        consoleItemList.add(BigEventStatItem.instance)
        consoleItemList.add(SendRandomEventAction())
        consoleItemList.add(EventFilterItem())
        consoleItemList.add(DurationEventEntry())
        consoleItemList.add(CustomParamsItem())
        consoleItemList.add(RandomHeaderAction())
        consoleItemList.add(RemoveHeadersItem())
        consoleItemList.add(RandomGpsAction())
        consoleItemList.add(RandomUserAction())
        consoleItemList.add(SignOutConsoleItem())
        consoleItemList.add(ManualActivateItem())
        consoleItemList.add(EncryptToggleItem())
        return consoleItemList
    }

    /**
     * Returns true when s is of either handled kind, even if the work then finds nothing to do or
     * fails; false means the string was not handled.
     */
    fun handleScheme(s: String, context: Context?): Boolean {
        if (s.startsWith("https://console.volcengine.com/simulator/h5")) {
            // Without a context nothing is done, but the string still counts as handled.
            if (context != null) {
                // The HTTP call runs off the calling thread, and the activity start and panel
                // close that follow also run on this new thread.
                Thread(Runnable {
                    val uri: Uri = Uri.parse(s)
                    val qrParam: String? = uri.getQueryParameter("qr_param")
                    // A missing or empty qr_param stops the flow silently.
                    if (TextUtils.isEmpty(qrParam)) {
                        return@Runnable
                    }
                    val restClient: RestClient = RestClient.instance
                    val body: JSONObject = JSONObject()
                    body.put("agent_type", 0)
                    body.put("qr_param", qrParam)
                    // The event is tracked before the request, so it is recorded even if the post
                    // fails.
                    DevToolsAnalytics.trackEvent("fetch_simulate_guide", body)
                    val response: JSONObject = restClient.httpPost("https://console.volcengine.com/simulator/guide/scheme", mutableMapOf(), body)
                    // Any response whose status is missing or not 0, or that has no data, gives an
                    // empty object, and no log.
                    val data: JSONObject = if (response.has("status") && response.getInt("status") == 0) {
                        response.optJSONObject("data") ?: JSONObject()
                    } else {
                        JSONObject()
                    }
                    val log: String = data.optString("log")
                    if (TextUtils.isEmpty(log)) {
                        return@Runnable
                    }
                    val logUri: Uri = Uri.parse("${Uri.decode(log)}&url_prefix=https://console.volcengine.com")
                    val intent: Intent = Intent(context, SimulateLaunchActivity::class.java)
                    intent.data = logUri
                    context.startActivity(intent)
                    AppLogDevTools.closePanel()
                }).start()
            }
            return true
        }
        // Both marker substrings must appear; the check does not look at their values.
        if (DevToolsUtils.isValidUri(s) && s.contains("_r_d_=") && s.contains("_r_c_k_=")) {
            val activity: Activity? = ActivityTracker.activity
            if (activity != null) {
                Log.i("AppLogDevTools", "Append WebView activity: true")
                val container: View = activity.window.decorView
                val webView: View? = findWebView(container)
                if (webView != null) {
                    var url: String? = null
                    try {
                        // The WebView is reached by reflection, so the search works with any class
                        // that DevToolsUtils.isWebView accepts.
                        val getUrl: Method? = webView.javaClass.getMethod("getUrl")
                        val urlObj: Any? = getUrl?.invoke(webView)
                        if (urlObj != null) {
                            url = urlObj.toString()
                        }
                    } catch (th: Throwable) {
                        Log.e("AppLogDevTools", "getWebViewUrl error", th)
                    }
                    // url stays null if reflection fails, and appendQueryParams then returns s
                    // unchanged, so the WebView loads the scanned URI itself.
                    val newUrl: String = appendQueryParams(url, s, listOf("_r_d_", "_r_c_k_"))
                    Log.i("AppLogDevTools", "Append WebView newUrl: $newUrl")
                    try {
                        // loadUrl is looked up with a single String parameter.
                        val loadMethod: Method = webView.javaClass.getMethod("loadUrl", String::class.java)
                        loadMethod.invoke(webView, newUrl)
                    } catch (th: Throwable) {
                        Log.e("AppLogDevTools", "Reflect WebView loadUrl:$newUrl failed", th)
                    }
                    // Only the in-place WebView path closes the panel here; opening
                    // WebViewActivity leaves the panel as is.
                    AppLogDevTools.closePanel()
                } else {
                    // With no WebView in the current window, s is opened in the devtools
                    // WebViewActivity instead.
                    val intent: Intent = Intent(context, WebViewActivity::class.java)
                    intent.putExtra("url", s)
                    activity.startActivity(intent)
                }
            } else {
                Log.i("AppLogDevTools", "Append WebView activity: false!!!!")
            }
            return true
        }
        return false
    }

    /**
     * Searches depth-first, children in index order, and returns the first match or null.
     */
    fun findWebView(root: View): View? {
        // This test runs before the tag test, so a WebView carrying the tag is still returned.
        if (DevToolsUtils.isWebView(root)) {
            return root
        }
        // Subtrees carrying this tag are not searched
        if (root.tag is DevToolsViewTag) {
            return null
        }
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                val found: View? = findWebView(root.getChildAt(i))
                if (found != null) {
                    return found
                }
            }
        }
        return null
    }

    fun appendQueryParams(src: String?, target: String, params: List<String>): String {
        if (TextUtils.isEmpty(src)) {
            return target
        }
        var uri: Uri = Uri.parse(src)
        val newUri: Uri = Uri.parse(target)
        val append: String =
            if (uri.query == null) {
                "${src}?${newUri.query ?: ""}"
            } else {
                val cacheNew: String = newUri.query ?: ""
                var query: String
                if (params.isEmpty()) {
                    query = cacheNew
                } else {
                    query = ""
                    for (name in params) {
                        val v = newUri.getQueryParameter(name)
                        if (!v.isNullOrEmpty()) {
                            query += "${name}=${Uri.encode(v)}&"
                        }
                    }
                }
                // Trims one leading and one trailing '&'. If no named parameter had a value, query
                // ends up empty and the result is src plus a bare '&'.
                if (query.startsWith("&")) {
                    query = query.substring(1)
                }
                if (query.endsWith("&")) {
                    query = query.substring(0, query.length - 1)
                }
                "${src}&${query}"
            }
        return append
    }
}
