/*
 * Robolectric tests that drive the devtools panel's status tab against SDK instances talking to
 * the local test server, and check how each step's rows change as an SDK inits, starts, tracks
 * events and uploads them. openStatusTab shows the panel, switches to the status tab and selects
 * an app id. rows reads a step view's label-to-value pairs, and badge reads the visibility of the
 * error badge on the status nav item. The SDK works on another thread, so every check on the state
 * it produces goes through waitFor, which runs the main looper until the condition holds or ten
 * seconds pass. The tests use distinct app ids, and the second test also checks that rows and
 * badge follow the selected app.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.ui.StatusFragment
import com.bytedance.applog.devtools.ui.component.StatusItemView
import com.bytedance.applog.log.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatusTabTest {

    /** Opens the panel on the status tab and picks [appId] in the app-id menu. */
    private fun openStatusTab(activity: Activity, appId: String): StatusFragment {
        AppLogDevTools.showPanel()
        // The panel's views exist only after the main looper has run, so poll until the status
        // fragment is in the view tree before clicking the status nav item.
        waitFor("panel shown") { activity.window.decorView.findViewById<View>(R.id.statusFragment) != null }
        activity.window.decorView.findViewById<View>(R.id.nav_status).performClick()
        // Selects the app id the way the menu would, so the fragment shows that app's steps.
        DevToolsPanel.AppIdChangeListener().onItemSelected(appId)
        return activity.window.decorView.findViewById(R.id.statusFragment)
    }

    /** The label → value rows a step shows. */
    private fun rows(step: StatusItemView): Map<String, String> {
        val detail = step.findViewById<LinearLayout>(R.id.detail)
        // Only children that have a label view count as rows; a step with no such child gives an
        // empty map, which the tests use for a step that has not begun.
        return (0 until detail.childCount).map { detail.getChildAt(it) }
            .filter { it.findViewById<TextView>(R.id.label) != null }
            .associate { it.findViewById<TextView>(R.id.label).text.toString() to it.findViewById<TextView>(R.id.text).text.toString() }
    }

    private fun badge(activity: Activity) =
        activity.window.decorView.findViewById<View>(R.id.nav_status).findViewById<View>(R.id.badge_error).visibility

    @Test
    fun stepsAdvanceAsTheSdkInitsStartsAndUploads() {
        TestSupport.boot()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val sdk = AppLog.newInstance()
        TestSupport.server.registerSettings("5001", JSONObject().put("监控", true))
        // Auto start is off, so the SDK is initialized but not started, and the remote step stays
        // empty until start below; the server will answer with the settings registered for 5001
        // just above.
        sdk.init(activity, InitConfig("5001", "ch5001").apply { setDomain(TestSupport.server.url); setAutoStart(false) })
        waitFor("5001 registered") { AppState.appIdsLive.value?.contains("5001") == true }
        val status = openStatusTab(activity, "5001")
        // 启动状态 (start state) reads initialized but not started until start is called.
        waitFor("inited") { rows(status.basicInfoView)["启动状态"] == "已初始化，未启动" }
        assertEquals("5001", rows(status.basicInfoView)["APP ID"])
        assertEquals("ch5001", rows(status.basicInfoView)["渠道"])
        assertEquals("私有化", rows(status.basicInfoView)["服务环境"])
        waitFor("version step") { rows(status.checkVersionView)["SDK版本号"] == "stand-in" }
        assertEquals("1", rows(status.checkVersionView)["SDK版本序号"])
        assertEquals("否", rows(status.checkVersionView)["集成Plugin"])
        // No request has run before start, so the remote step has no rows.
        assertEquals(emptyMap<String, String>(), rows(status.checkRemoteView))

        sdk.start()
        waitFor("started") { rows(status.basicInfoView)["启动状态"] == "已启动" }
        // Start runs the settings, device register and activation check requests, and each of
        // their rows must end as 正常 (normal).
        waitFor("start-up requests checked") {
            val remote = rows(status.checkRemoteView)
            remote["服务配置接口"] == "正常" && remote["设备注册接口"] == "正常" && remote["设备激活检查接口"] == "正常"
        }
        // No log upload has happened yet, so its row shows 监听中... (listening).
        assertEquals("监听中...", rows(status.checkRemoteView)["日志上报接口"])

        sdk.onEventV3("e5001", JSONObject())
        // Tracking one event marks custom event collection and the local cache as normal, before
        // any upload.
        waitFor("event received and stored") {
            rows(status.checkModuleView)["自定义埋点采集"] == "正常" && rows(status.checkModuleView)["数据本地缓存"] == "正常"
        }
        sdk.flush()
        // Flush sends the saved events to the app_log path, which turns both the send step and the
        // log upload row normal.
        waitFor("event uploaded") {
            rows(status.checkModuleView)["埋点数据发送"] == "正常" && rows(status.checkRemoteView)["日志上报接口"] == "正常"
        }
        // Nothing failed, so the status tab shows no error badge.
        assertEquals(View.GONE, badge(activity))
        // The server's settings override the init config's switch; auto track is on by default.
        assertEquals("已开启", rows(status.checkModuleView)["监控"])
        assertEquals("已开启", rows(status.checkModuleView)["全埋点"])
    }

    @Test
    fun failedUploadShowsFailedAndBadgesTheTabOfThatAppOnly() {
        // 5002 is hosted against the local server; 5003 below gets no domain and is never started,
        // so the tab can also be checked for an app that has made no requests.
        val (activity, sdk) = TestSupport.hostWithApp("5002")
        AppLog.newInstance().init(activity, InitConfig("5003", "test").apply { setAutoStart(false) })
        val status = openStatusTab(activity, "5002")
        waitFor("5002 registered") { rows(status.checkRemoteView)["设备注册接口"] == "正常" }
        // The server answers 500 on the upload path until reset; the finally resets it with 0 even
        // when the wait times out, so later requests do not fail.
        TestSupport.server.failPath("/service/2/app_log/", 500)
        try {
            sdk.onEventV3("e5002", null)
            sdk.flush()
            waitFor("upload failed") {
                // The upload row starts with the status code, here "500, ", and the send step
                // reads 上报失败 (upload failed).
                rows(status.checkRemoteView)["日志上报接口"]?.startsWith("500, ") == true &&
                    rows(status.checkModuleView)["埋点数据发送"] == "上报失败"
            }
        } finally {
            TestSupport.server.failPath("/service/2/app_log/", 0)
        }
        assertEquals(View.VISIBLE, badge(activity))

        // Switching to 5003 shows only its own state: no remote rows, no send row and no badge, so
        // 5002's failure stays with 5002.
        DevToolsPanel.AppIdChangeListener().onItemSelected("5003")
        waitFor("5003 shown") { rows(status.basicInfoView)["启动状态"] == "已初始化，未启动" }
        assertEquals("5003", rows(status.basicInfoView)["APP ID"])
        assertEquals(emptyMap<String, String>(), rows(status.checkRemoteView))
        assertEquals(null, rows(status.checkModuleView)["埋点数据发送"])
        assertEquals(View.GONE, badge(activity))

        // Back on 5002, its failed upload and the badge come back.
        DevToolsPanel.AppIdChangeListener().onItemSelected("5002")
        waitFor("5002 shown again") { rows(status.checkModuleView)["埋点数据发送"] == "上报失败" }
        assertEquals(View.VISIBLE, badge(activity))

        // The failed events stay for the next flush, whose success replaces the failure.
        sdk.flush()
        waitFor("upload recovered") {
            rows(status.checkRemoteView)["日志上报接口"] == "正常" && rows(status.checkModuleView)["埋点数据发送"] == "正常"
        }
        assertEquals(View.GONE, badge(activity))

        // A request still without its answer shows as waiting until the answer comes.
        val request = JSONObject().put("appId", "5002").put("nid", "n5002").put("method", "POST")
            .put("url", TestSupport.server.url + "/service/2/profile/").put("time", System.currentTimeMillis())
        // A begin and an end are paired by nid; the request to the profile path shows under the
        // 用户属性接口 (user profile interface) row.
        EventBus.global.get().post("applog_do_request_begin", request)
        waitFor("waiting") { rows(status.checkRemoteView)["用户属性接口"] == "等待请求返回..." }
        // The end event for the same nid with status 200 turns the waiting row normal.
        EventBus.global.get().post("applog_do_request_end", JSONObject().put("appId", "5002").put("nid", "n5002")
            .put("statusCode", 200).put("responseString", "{}").put("time", System.currentTimeMillis()))
        waitFor("answered") { rows(status.checkRemoteView)["用户属性接口"] == "正常" }
    }
}
