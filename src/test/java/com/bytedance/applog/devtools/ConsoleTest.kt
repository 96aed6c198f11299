/*
 * Holds helpers shared by the panel tests: opening the console grid for an app id, finding a grid
 * cell by its title, tapping it and reading its toast or tip, and unwinding the page stack. The
 * grid test compares the cell titles with DevToolsItemRegistry order. The action test runs the
 * SDK-facing items, checking SDK state and the throttle messages while advancing the main looper's
 * clock. The settings test flips each row, checks DevToolsConfig and LocalStore, reopens the page
 * to see the stored values and then restores the defaults. The After method runs closePages, so
 * each test starts at the panel root.
 */
package com.bytedance.applog.devtools

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.AppLog
import com.bytedance.applog.IAppLogInstance
import com.bytedance.applog.devtools.ui.component.DropMenu
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Runs the main looper for ms of its clock (throttles, count-downs, animations). */
internal fun consoleIdle(ms: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Opens the panel, picks appId in its app switcher and taps the console tab: its grid. */
internal fun openConsole(appId: String): Pair<IAppLogInstance, RecyclerView> {
    // hostWithApp returns an activity and SDK pair; only the SDK is kept.
    val (_, sdk) = TestSupport.hostWithApp(appId)
    AppLogDevTools.showPanel()
    // Polls until the panel's dialog can be reached through its weak reference, because the next
    // line dereferences it with !!.
    waitFor("panel shown") { DevToolsPanel.instance?.dialogWeakRef?.get() != null }
    val panel = DevToolsPanel.instance!!.dialogWeakRef.get()!!.view
    DevToolsPanel.AppIdChangeListener().onItemSelected(appId)
    panel.findViewById<View>(R.id.nav_console).performClick()
    // Lets the tab switch and the grid layout run before the grid is returned.
    consoleIdle()
    return sdk to panel.findViewById(R.id.grid)
}

/** The grid cell of the console item titled title, scrolled into view. */
internal fun RecyclerView.cell(title: String): ConsoleAdapter.ConsoleViewHolder {
    // RecyclerView binds holders only for laid-out positions. Each position is therefore scrolled
    // to and idled before its holder is read, and a position with no holder yet is skipped.
    for (i in 0 until adapter!!.itemCount) {
        scrollToPosition(i)
        consoleIdle(20)
        val holder = findViewHolderForAdapterPosition(i) as ConsoleAdapter.ConsoleViewHolder? ?: continue
        if (holder.titleView.text.toString() == title) return holder
    }
    // Reached only when no position's title matches.
    throw AssertionError("no console item $title")
}

/** Taps a console item as a user would; returns the toast it showed, if any. */
internal fun RecyclerView.tap(title: String): String? {
    // If this tap shows no toast, getTextOfLatestToast still returns an earlier one, or null if
    // none was ever shown.
    cell(title).root.performClick()
    consoleIdle()
    return ShadowToast.getTextOfLatestToast()
}

internal fun RecyclerView.tip(title: String) = cell(title).tipView.text.toString()

/** The page on top of the panel's stack. */
internal fun topPage(): FloatingPanel = PageStack.pageStack.valueAt(PageStack.pageStack.size() - 1)

/** Back to the panel's root page, with no dialog left over. */
internal fun closePages() {
    // Dialogs go first, then pages are popped until only the root is left. A second of looper time
    // lets anything the pops posted run.
    DevToolsDialog.dismissAll()
    while (PageStack.hasMultiplePages()) PageStack.pop(null)
    consoleIdle(1000)
}

@RunWith(RobolectricTestRunner::class)
class ConsoleTest {
    @After
    fun back() = closePages()

    @Test
    fun gridShowsEveryItemInRegistryOrderAndATapRunsIt() {
        val (_, grid) = openConsole("7001")
        // The grid lays items out in three columns.
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        val titles = DevToolsItemRegistry.getConsoleItems().map { it.title }
        // Uses the same scroll-then-read walk as cell, so the titles are compared in adapter order
        // with the registry's.
        assertEquals(titles, (0 until grid.adapter!!.itemCount).map {
            grid.scrollToPosition(it)
            consoleIdle(20)
            (grid.findViewHolderForAdapterPosition(it) as ConsoleAdapter.ConsoleViewHolder).titleView.text.toString()
        })
        assertTrue(titles.containsAll(listOf("查看公参", "随机GPS坐标", "切换加密开关")))
        assertNotNull(grid.cell("随机GPS坐标").icon.drawable)

        // The toast text minus its prefix is the random event name. It starts with random_e_ and
        // is also shown as that cell's tip.
        val event = grid.tap("发送随机事件")!!.removePrefix("已采集随机埋点：")
        assertTrue(event.startsWith("random_e_"))
        assertEquals(event, grid.tip("发送随机事件"))
    }

    @Test
    fun sdkActionsChangeTheSdkAndShowTheirTips() {
        val (sdk, grid) = openConsole("7002")
        // Baseline count, so the upload check below only counts events sent after this point.
        val received = TestSupport.server.getReceivedEventCount("7002")
        grid.tap("发送随机事件")
        // Flush is throttled for 10 s. The first tap flushes, a second tap inside the window gets
        // the wait message, and after 10.5 s of looper time the tip is empty again.
        assertEquals("flush成功，10s后可重试", grid.tap("Flush埋点"))
        waitFor("flushed event uploaded") { TestSupport.server.getReceivedEventCount("7002") > received }
        assertEquals("请稍后~", grid.tap("Flush埋点"))
        consoleIdle(10_500)
        assertEquals("", grid.tip("Flush埋点"))

        // The timed item refuses a second start while it runs. After 5.5 s of looper time a flush
        // has to deliver at least one new event to the server.
        assertEquals("开始采集，5s后可重试", grid.tap("5s播放事件"))
        assertEquals("正在采集，请等待~", grid.tap("5s播放事件"))
        val beforeStop = TestSupport.server.getReceivedEventCount("7002")
        consoleIdle(5_500)
        sdk.flush()
        waitFor("duration event uploaded") { TestSupport.server.getReceivedEventCount("7002") > beforeStop }

        // The toast names the random header key, whose value under custom is a fixed string. The
        // view item's tip then counts custom params: 1, and 0 after removal.
        val header = grid.tap("添加随机公参")!!.removePrefix("已添加公参：")
        assertEquals("applog_devtools", sdk.header.getJSONObject("custom").getString(header))
        waitFor("custom params counted") { grid.tip("查看公参") == "1参数" }
        grid.tap("查看公参")
        // Viewing the params pushes a JSON dialog onto the dialog stack.
        assertTrue(DevToolsDialog.dialogStack.last().dialog.page is JsonDialogPage)
        assertEquals("已移除1个公参~", grid.tap("移除随机公参"))
        assertFalse(sdk.header.getJSONObject("custom").has(header))
        waitFor("custom params recounted") { grid.tip("查看公参") == "0参数" }

        // Login sets a random user id and logout clears it to null. A second logout reports that
        // no user is logged in.
        val user = grid.tap("随机用户登录")!!.removePrefix("已设置随机用户：")
        assertEquals(user, sdk.userUniqueID)
        assertEquals("用户已退出：$user", grid.tap("用户退出登录"))
        assertEquals(null, sdk.userUniqueID)
        assertEquals("无登录用户~", grid.tap("用户退出登录"))

        // Six random picks, each checked to lie within 0..90 for latitude and 0..180 for
        // longitude, echoed in the tip and found in ChannelManager's logs.
        repeat(6) {
            val (lat, lng) = grid.tap("随机GPS坐标")!!.removePrefix("已设置随机GPS坐标：").split(",").map { it.toFloat() }
            assertTrue(lat in 0f..90f && lng in 0f..180f)
            assertEquals("$lat,$lng", grid.tip("随机GPS坐标"))
            waitFor("GPS set") { ChannelManager.getInstance().logs.any { it.toString().contains("GPS location: $lat,$lng") } }
        }

        assertEquals("已触发手动激活：true", grid.tap("手动激活"))

        // Tapped twice, so the encryption flag ends as it started; the tip after the first tap
        // depends on the earlier value.
        val encrypted = sdk.encryptAndCompress
        grid.tap("切换加密开关")
        assertEquals(!encrypted, sdk.encryptAndCompress)
        assertEquals(if (encrypted) "关闭" else "开启", grid.tip("切换加密开关"))
        grid.tap("切换加密开关")

        // Once the server holds new AB config, a refresh sets the tip to success, shows a toast
        // and makes getAbConfig return "v".
        TestSupport.server.registerAbConfig("7002", org.json.JSONObject().put("k7002", org.json.JSONObject().put("val", "v").put("vid", "1")))
        grid.tap("刷新实验配置")
        waitFor("AB pulled") { grid.tip("刷新实验配置") == "success" }
        assertEquals("拉取成功~", ShadowToast.getTextOfLatestToast())
        assertEquals("v", sdk.getAbConfig("k7002", ""))
    }

    @Test
    fun settingsRowsChangeWhatTheySayAndPersist() {
        val (sdk, grid) = openConsole("7003")
        grid.tap("DevTools设置")
        // The settings item pushes a page whose list holds the setting rows.
        val list = topPage().view.findViewById<RecyclerView>(R.id.list)
        consoleIdle()
        // Only attached children are read, so a row must be on screen to be found; the assertion
        // below shows that all seven are.
        fun row(label: String) = (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) as SettingsAdapter.SettingItemViewHolder }
            .first { it.labelView.text.toString() == label }
        assertEquals(
            listOf("开启调试", "缓存事件数上限", "显示悬浮按钮", "悬浮显示最新埋点", "悬浮显示最新埋点数", "不显示监控事件", "不显示全埋点事件"),
            (0 until list.childCount).map { (list.getChildViewHolder(list.getChildAt(it)) as SettingsAdapter.SettingItemViewHolder).labelView.text.toString() }
        )

        // Debugging starts on in these tests; clicking its switch turns it off in the SDK.
        assertTrue(row("开启调试").switchView.isChecked)
        row("开启调试").switchView.performClick()
        assertFalse(AppLog.isDevToolsEnable())

        // A menu pick updates both DevToolsConfig and the stored int. The unlimited option stores
        // Int.MAX_VALUE.
        pick(row("缓存事件数上限").menuView, "500")
        assertEquals(500, DevToolsConfig.cacheEventMaxNum)
        assertEquals(500, LocalStore.getInt("cache_event_max_num", 0))
        pick(row("缓存事件数上限").menuView, "不限")
        assertEquals(Int.MAX_VALUE, LocalStore.getInt("cache_event_max_num", 0))

        val button = row("显示悬浮按钮").switchView
        button.performClick()
        // The stored flag is 1 or 0 to mirror the switch whichever way it started; the -1 default
        // would expose a missing write.
        assertEquals(if (button.isChecked) 1 else 0, LocalStore.getInt("floating_button_visible", -1))
        assertEquals(button.isChecked, AppLogDevTools.isFloatingButtonVisible())

        val list2 = row("悬浮显示最新埋点").switchView
        list2.performClick()
        assertEquals(if (list2.isChecked) 1 else 0, LocalStore.getInt("floating_event_list_visible", -1))

        pick(row("悬浮显示最新埋点数").menuView, "15")
        assertEquals(15, DevToolsConfig.floatingEventListSize)
        assertEquals(15, LocalStore.getInt("floating_event_list_size", 0))

        // Each ignore switch stores true. After the looper runs, the ignored list holds the TRACE
        // rule and the two EVENT_V3 bav2b rules.
        row("不显示监控事件").switchView.performClick()
        row("不显示全埋点事件").switchView.performClick()
        assertTrue(LocalStore.getBoolean("ignore_trace_event_switch", false))
        assertTrue(LocalStore.getBoolean("ignore_bav_event_switch", false))
        consoleIdle()
        assertTrue(EventLogViewModel.getInstance().ignoredEvents.value!!.containsAll(
            listOf(IgnoredEvent("TRACE", "", "applog_trace"), IgnoredEvent("EVENT_V3", "", "bav2b_page"), IgnoredEvent("EVENT_V3", "", "bav2b_click"))))

        // A settings page opened later shows what was stored.
        closePages()
        // A fresh settings page reads its row states from what was stored.
        grid.tap("DevTools设置")
        val again = topPage().view.findViewById<RecyclerView>(R.id.list)
        consoleIdle()
        val shown = (0 until again.childCount).map { again.getChildViewHolder(again.getChildAt(it)) as SettingsAdapter.SettingItemViewHolder }
        // Indices follow the label order checked above: 0 debugging, 1 cache cap, 2 floating
        // button, 3 floating list, 4 list size, 5 and 6 the ignore switches.
        assertFalse(shown[0].switchView.isChecked)
        shown[0].switchView.performClick()
        assertTrue(AppLog.isDevToolsEnable())
        // With debugging back on, a new event reaches the event log view model.
        sdk.onEventV3("e7003_on", null)
        waitFor("event after debugging on") { EventLogViewModel.getInstance().events.any { it.eventName == "e7003_on" } }
        assertEquals("不限", shown[1].menuView.textView.text.toString())
        assertEquals(button.isChecked, shown[2].switchView.isChecked)
        assertEquals("15", shown[4].menuView.textView.text.toString())
        assertTrue(shown[5].switchView.isChecked && shown[6].switchView.isChecked)

        // Back to the defaults for the other tests.
        shown[2].switchView.performClick()
        // Rows 2, 3, 5 and 6 get one more click each, undoing this test's flips.
        shown[3].switchView.performClick()
        shown[5].switchView.performClick()
        shown[6].switchView.performClick()
        // The menus go back to a 2000-event cap and 10 floating rows.
        pick(shown[1].menuView, "2000")
        pick(shown[4].menuView, "10")

        // A row recycled for a switch that is off leaves the setting it showed before on.
        again.adapter!!.bindViewHolder(shown[0], 5)
        assertTrue(AppLog.isDevToolsEnable())
        assertFalse(LocalStore.getBoolean("ignore_trace_event_switch", true))
    }
}
