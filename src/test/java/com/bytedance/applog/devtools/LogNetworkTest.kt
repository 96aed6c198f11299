/*
 * Checks the debug log list held by ChannelManager and the request capture held by
 * NetworkLogStore, through the console pages and also directly through their filters and
 * listeners. Both are process-wide singletons kept in fields, so reset puts back every filter, the
 * clear-removal flag and the server's failure injection after each test; otherwise a later test
 * would inherit a keyword, a level or a failing upload path. The page tests open the console for
 * an app id, tap a grid cell, then type, pick from menus and tap buttons, and call consoleIdle so
 * that posted work has run before the adapter's list is read. The last tests feed LogInfo lines
 * and request begin and end JSON straight in.
 */
package com.bytedance.applog.devtools

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.log.LogInfo
import com.bytedance.applog.log.LoggerImpl
import com.bytedance.applog.devtools.ui.component.DropMenu
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class LogNetworkTest {
    /**
     * Shared with every other test in the process: anything set here survives unless reset clears
     * it.
     */
    private val logs = ChannelManager.getInstance()
    private val store = NetworkLogStore.instance

    @After
    fun reset() {
        closePages()
        // -1 disables the level and module filters, as the rules test shows when it sets
        // moduleFilter back to -1 and the line passes again.
        logs.keyword = ""; logs.levelFilter = -1; logs.moduleFilter = -1; logs.sortOrder = SortOrder.DESC
        store.pathFilter = ""; store.keyword = ""; store.methodFilter = HttpMethod.ALL; store.sortOrder = SortOrder.DESC
        AppLogDevTools.setRemoveLogWhenClear(false)
        // A code of 0 is how reset undoes the 500 failure that the error tests install on the
        // upload path.
        TestSupport.server.failPath("/service/2/app_log/", 0)
    }

    private fun topDialogView(): View = DevToolsDialog.dialogStack.last().dialog.view

    /**
     * Sets the search field and then lets the page apply it, so the caller can read the adapter's
     * list right away.
     */
    private fun type(page: View, text: String) {
        page.findViewById<EditText>(R.id.keyword).setText(text)
        consoleIdle()
    }

    @Test
    fun debugLogShowsSdkLinesWithSearchMenusSortDetailShareAndClear() {
        val (sdk, grid) = openConsole("7004")
        sdk.setUserUniqueID("u7004")
        LoggerImpl(DevToolsUtils.appId).info(0, "own7004")
        // SDK lines reach the channel asynchronously, hence the wait; the next check shows that a
        // line logged through DevToolsUtils.appId is not captured.
        waitFor("SDK line logged") { logs.logs.any { it.toString().contains("u7004") } }
        assertFalse(logs.logs.any { it.toString().contains("own7004") })
        // The cell tip is the size of the live list followed by 条; the wait holds until the tip
        // catches up with the current size.
        waitFor("tip counts lines") { grid.tip("调试日志") == "${logs.logsLiveData.value!!.size}条" }

        grid.tap("调试日志")
        val page = topPage().view
        val content = page.findViewById<RecyclerView>(R.id.content)
        fun shown() = (content.adapter as LogAdapter).logs
        type(page, "u7004")
        // Every matching line carries the keyword and belongs to 7004, the app the console was
        // opened for.
        assertTrue(shown().isNotEmpty() && shown().all { it.toString().contains("u7004") && it.appId == "7004" })
        // With the keyword still set, the AB实验 module matches nothing while 设备注册 matches, so the
        // module and keyword filters combine.
        pick(page.findViewById(R.id.module), "AB实验")
        assertTrue(shown().isEmpty())
        pick(page.findViewById(R.id.module), "设备注册")
        assertTrue(shown().isNotEmpty())
        pick(page.findViewById(R.id.module), "模块不限")
        // No line carrying u7004 is at WARNING or above, so the level filter empties the list.
        pick(page.findViewById(R.id.level), "WARNING")
        assertTrue(shown().isEmpty())
        pick(page.findViewById(R.id.level), "Level不限")
        type(page, "")
        // One tap flips the default DESC to ascending time order; the second tap below restores
        // DESC, which the later firstOrNull lookups rely on.
        page.findViewById<View>(R.id.sort).findViewById<View>(R.id.btn).performClick()
        consoleIdle()
        assertEquals(shown().sortedBy { it.time }.map { it.time }, shown().map { it.time })
        page.findViewById<View>(R.id.sort).findViewById<View>(R.id.btn).performClick()
        consoleIdle()

        // The first row opens a detail dialog whose 复制 action puts that line's toString on the
        // clipboard.
        content.getChildAt(0).performClick()
        consoleIdle()
        tapText(topDialogView(), "复制")
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(shown()[0].toString(), clip.primaryClip!!.getItemAt(0).text.toString())

        LoggerImpl("7004").info(0, "cfg {\"k7004\":1}")
        // Under DESC the newest line sits at index 0, so the cfg line is expected first.
        waitFor("JSON line shown") { shown().firstOrNull()?.message?.startsWith("cfg") == true }
        content.getChildAt(0).performClick()
        consoleIdle()
        // A message holding JSON offers 查看JSON, which pushes a JsonDialogPage on the dialog stack.
        tapText(topDialogView(), "查看JSON")
        assertTrue(DevToolsDialog.dialogStack.last().dialog.page is JsonDialogPage)
        DevToolsDialog.dismissAll()
        // dismissAll animates; a second of looper time lets it finish before the page underneath
        // is used.
        consoleIdle(1000)

        // Share writes the lines to files/applog_devtools/log.txt and starts a chooser around a
        // send intent; its stream uri's authority is the package name.
        page.findViewById<View>(R.id.share).performClick()
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(RuntimeEnvironment.getApplication().packageName, uri.authority)
        val file = File(RuntimeEnvironment.getApplication().filesDir, "applog_devtools/log.txt")
        assertTrue(file.readText().contains("user unique id: u7004"))

        // Clearing asks for confirmation; after 清空 the shown list is empty, yet lines logged
        // afterwards still appear.
        page.findViewById<View>(R.id.clear).performClick()
        tapText(topDialogView(), "清空")
        assertTrue(shown().isEmpty())
        sdk.setUserUniqueID("v7004")
        waitFor("new line after clear") { shown().any { it.toString().contains("v7004") } }

        // A popped page no longer follows the log list.
        closePages()
        val left = shown()
        sdk.setUserUniqueID("w7004")
        waitFor("line after pop") { logs.logsLiveData.value!!.any { it.toString().contains("w7004") } }
        // Identity check: the adapter still holds the very list it had at the pop, so no update
        // reached it.
        assertTrue(shown() === left)
    }

    @Test
    fun anSdkErrorBadgesTheLogItemWhichOpensOnErrors() {
        val (sdk, grid) = openConsole("7005")
        // A 500 on the upload path makes flush fail, which logs an SDK error and sets the badge on
        // the log cell.
        TestSupport.server.failPath("/service/2/app_log/", 500)
        sdk.onEventV3("e7005", null)
        sdk.flush()
        waitFor("error badge") { grid.cell("调试日志").badgeView.visibility == View.VISIBLE }
        grid.tap("调试日志")
        val page = topPage().view
        // Opened while badged, the page expands its filter panel and preselects ERROR, so only
        // rows of level 4 and up remain.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.filter_more_panel).visibility)
        assertEquals("ERROR", page.findViewById<DropMenu>(R.id.level).textView.text.toString())
        val shown = (page.findViewById<RecyclerView>(R.id.content).adapter as LogAdapter).logs
        assertTrue(shown.isNotEmpty() && shown.all { it.level >= 4 })
    }

    @Test
    fun logRulesFilterByAppModuleLevelAndEveryWordAndClearRemovesOnlyWhenSet() {
        // Level 2 line for app 7006 with a POST url and the word ok; each step below changes one
        // filter and restores it.
        val line = LogInfo("7006", 11, 2, emptyList(), "POST http://h/service/2/app_log/ ok", null)
        logs.appId = "7006"
        assertFalse(logs.isFiltered(line))
        // A line without an app id passes the app filter, while a line for another app is hidden.
        assertFalse(logs.isFiltered(LogInfo(null, 0, 2, emptyList(), "global", null)))
        assertTrue(logs.isFiltered(LogInfo("other", 11, 2, emptyList(), "x", null)))
        logs.moduleFilter = 1
        assertTrue(logs.isFiltered(line))
        logs.moduleFilter = -1
        logs.levelFilter = 3
        // levelFilter 3 hides this level 2 line and levelFilter 2 keeps it, so the level filter
        // works as a minimum.
        assertTrue(logs.isFiltered(line))
        logs.levelFilter = 2
        // The keyword is split into words matched regardless of case, and all must occur: "post
        // OK" matches, "post failed" does not, since failed is absent.
        logs.keyword = "post OK"
        assertFalse(logs.isFiltered(line))
        logs.keyword = "post failed"
        assertTrue(logs.isFiltered(line))

        logs.keyword = ""
        val before = logs.logs.size
        // onLog appends the line to the channel's list, raising its size by one.
        LogFilter().onLog(line)
        assertEquals(before + 1, logs.logs.size)
        // With removal off, confirming a clear keeps the stored lines; after
        // setRemoveLogWhenClear(true) the same confirm empties them.
        ClearClickListener.ClearConfirmListener.confirmListener.onClick(View(RuntimeEnvironment.getApplication()))
        assertEquals(before + 1, logs.logs.size)
        AppLogDevTools.setRemoveLogWhenClear(true)
        ClearClickListener.ClearConfirmListener.confirmListener.onClick(View(RuntimeEnvironment.getApplication()))
        assertEquals(0, logs.logs.size)
        logs.setFirstIndex(0)
    }

    @Test
    fun networkCaptureListsSdkRequestsWithSearchMenusDetailBadgeAndClear() {
        val (sdk, grid) = openConsole("7007")
        TestSupport.server.failPath("/service/2/app_log/", 500)
        sdk.onEventV3("e7007", null)
        sdk.flush()
        waitFor("capture badge") { grid.cell("网络抓包").badgeView.visibility == View.VISIBLE }
        // The badge can appear before the store holds the failed 7007 upload, so both are waited
        // for.
        waitFor("failed upload") { store.networks.any { it.appId == "7007" && it.responseCode == 500 } }
        assertEquals("${store.networksData.value!!.size}条", grid.tip("网络抓包"))
        grid.tap("网络抓包")
        val page = topPage().view
        val content = page.findViewById<RecyclerView>(R.id.content)
        fun rows() = (content.adapter as NetworkAdapter).items
        waitFor("rows") { rows().isNotEmpty() }
        assertTrue(rows().all { it.appId == "7007" })
        type(page, "device_register")
        assertTrue(rows().isNotEmpty() && rows().all { it.url.contains("device_register") })
        type(page, "")
        // No captured request of this app uses GET, so the method filter empties the rows.
        pick(page.findViewById(R.id.method), "GET")
        assertTrue(rows().isEmpty())
        pick(page.findViewById(R.id.method), "方式不限")

        // This type filter keeps only event upload urls, including the failed one.
        pick(page.findViewById(R.id.type), "上报事件接口")
        assertTrue(rows().any { it.responseCode == 500 } && rows().all { it.url.contains("/service/2/app_log/") })

        // RecyclerView binds only rows on screen; scrolling to the failed row and idling makes its
        // view exist before the children are searched.
        content.scrollToPosition(rows().indexOfFirst { it.responseCode == 500 })
        consoleIdle()
        val failed = (0 until content.childCount).map { content.getChildAt(it) }
            .first { rows()[content.getChildAdapterPosition(it)].responseCode == 500 }
        failed.performClick()
        consoleIdle()
        val detail = topDialogView()
        // The detail of a failed request shows the error section.
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.l_error).visibility)
        val url = rows().first { it.responseCode == 500 }.url
        // Depth-first search for the TextView whose text equals the url exactly; a long click on
        // it copies the url.
        fun find(v: View): View? = if (v is android.widget.TextView && v.text.toString() == url) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        find(detail)!!.performLongClick()
        consoleIdle()
        val clip = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(url, clip.primaryClip!!.getItemAt(0).text.toString())

        DevToolsDialog.dismissAll()
        consoleIdle(1000)
        page.findViewById<View>(R.id.clear).performClick()
        tapText(topDialogView(), "清空")
        assertTrue(rows().isEmpty())
        closePages()
        // Clearing the store and closing the pages removes the capture badge.
        waitFor("badge cleared") { grid.cell("网络抓包").badgeView.visibility == View.GONE }
    }

    @Test
    fun httpPostSendsItsBody() {
        val body = JSONObject().put("event_v3", org.json.JSONArray().put(JSONObject().put("event", "p7009")))
        // The test server answers with a JSON count of received events, which must match both the
        // reply and the server's own tally.
        val answer = RestClient.instance.httpPost("${TestSupport.server.url}/service/2/app_log/?app_id=7009", mutableMapOf(), body)
        assertEquals(1, answer.optInt("received"))
        assertEquals(1, TestSupport.server.getReceivedEventCount("7009"))
    }

    @Test
    fun requestsPairByIdFailuresKeepTheirTextAndEncryptedRepliesAreOpened() {
        // Both are 16-byte strings, used as AES key and iv; they travel in the begin body so the
        // end listener can decrypt the reply.
        val key = "0123456789abcdef"
        val iv = "fedcba9876543210"
        fun begin(nid: String) = JSONObject().put("appId", "7008").put("nid", nid).put("method", "POST")
            .put("url", "http://h/service/2/app_log/?n=$nid").put("body", JSONObject().put("key", key).put("iv", iv))
        RequestBeginListener.instance.sub(begin("a7008"))
        RequestBeginListener.instance.sub(begin("b7008"))
        // A begin without nid is not stored, which is why the count for 7008 stays 2.
        RequestBeginListener.instance.sub(JSONObject().put("appId", "7008").put("url", "http://h/no-id"))
        // The reply is gzipped and then encrypted with AES/CBC/PKCS5Padding, so responseJson can
        // only hold the blocklist if both steps are undone.
        val reply = ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write("""{"blocklist":{"v3":["bad_event"]}}""".toByteArray()) }
        }.toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        // Ends pair with begins by nid; time 5 becomes the entry's endTime and the state turns
        // COMPLETED.
        RequestEndListener.sub(JSONObject().put("appId", "7008").put("nid", "a7008").put("statusCode", 200)
            .put("responseByte", cipher.doFinal(reply)).put("time", 5L))
        RequestEndListener.sub(JSONObject().put("appId", "7008").put("nid", "b7008").put("statusCode", 503)
            .put("responseString", "busy"))

        val a = store.networks.first { it.requestId == "a7008" }
        val b = store.networks.first { it.requestId == "b7008" }
        assertEquals(2, store.networks.count { it.appId == "7008" })
        assertEquals(RequestState.COMPLETED, a.state)
        assertEquals(5L, a.endTime)
        assertEquals("bad_event", a.responseJson!!.getJSONObject("blocklist").getJSONArray("v3").getString(0))
        // The decrypted blocklist is published as app config under the key 禁用V3事件.
        waitFor("config published") { AppState.getOrCreateApp("7008").configLive.value?.has("禁用V3事件") == true }
        // A 503 counts as an HTTP error; the plain text body is kept as responseString and no JSON
        // is parsed from it.
        assertTrue(b.isHttpError())
        assertEquals("busy", b.responseString)
        assertNull(b.responseJson)
    }
}
