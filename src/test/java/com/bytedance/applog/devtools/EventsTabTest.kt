/*
 * Holds navigation helpers shared by the panel tests and tests the events tab. The helpers settle
 * the looper, open the panel and the events tab, find and tap views by text, pick drop-down items
 * and build SDK-shaped event JSON. The tests follow events from real SDK instances, or from direct
 * AppRouter.processor calls, through status updates, upload success and failure, the cache cap,
 * filters, search scopes, sorting and clearing. The After method resets the view model's filters,
 * the cache cap and the server's failure path, so later tests start from defaults.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.devtools.ui.EventFragment
import com.bytedance.applog.devtools.ui.component.DropMenu
import com.bytedance.applog.devtools.ui.component.SortBtn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import java.time.Duration

/** Runs the main looper for ms of its clock: debounces and dialog animations. */
internal fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** The panel's root view; opens the panel first if needed, on a host activity of this test. */
internal fun panelView(): View {
    // Boots and starts a host activity only when there is no tracked activity or it belongs to
    // another application instance.
    if (ActivityTracker.currentActivity()?.application !== RuntimeEnvironment.getApplication()) {
        TestSupport.boot()
        Robolectric.buildActivity(Activity::class.java).setup()
    }
    AppLogDevTools.showPanel()
    waitFor("panel shown") { DevToolsPanel.instance?.dialogWeakRef?.get() != null }
    return DevToolsPanel.instance!!.dialogWeakRef.get()!!.view
}

/** Opens the panel, picks appId in its app switcher and taps the events tab. */
internal fun openEvents(appId: String): EventFragment {
    val panel = panelView()
    DevToolsPanel.AppIdChangeListener().onItemSelected(appId)
    panel.findViewById<View>(R.id.nav_event).performClick()
    settle()
    // The tab's fragment is looked up by id inside the panel view.
    return panel.findViewById(R.id.eventFragment)
}

/** The view of the dialog shown last (confirm, detail, more actions). */
internal fun topDialog(): View = DevToolsDialog.dialogStack.last().dialog.view

/**
 * The items the list adapter currently holds, in display order.
 */
internal fun EventFragment.rows(): List<LogEntry> = (content.adapter as EventListAdapter).items

internal fun EventFragment.row(name: String) = rows().firstOrNull { it.eventName == name }

/** Taps the view showing text (or its nearest clickable parent) under root. */
internal fun tapText(root: View, text: String) {
    fun find(v: View): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var v = find(root) ?: throw AssertionError("no view shows $text")
    // Climbs from the matching view to the first clickable ancestor.
    while (!v.isClickable) v = v.parent as View
    v.performClick()
    settle()
}

/** Picks item in a drop-down menu, as a tap on the menu and then on the item. */
internal fun pick(menu: DropMenu, item: String) {
    menu.performClick()
    // The menu opens a PopupWindow, and the item is searched for in the most recent one.
    tapText(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView, item)
}

/** What the SDK posts for one event at one stage: a fresh copy each time. */
internal fun sdkEvent(appId: String, id: String, name: String, time: Long, type: String = "EVENT_V3") =
    JSONObject().put("\$\$APP_ID", appId).put("\$\$EVENT_TYPE", type).put("\$\$EVENT_LOCAL_ID", id)
        .put("event", name).put("local_time_ms", time).put("params", JSONObject().put("k", "v$name"))

@RunWith(RobolectricTestRunner::class)
class EventsTabTest {
    private val vm = EventLogViewModel.getInstance()

    @After
    fun reset() {
        // The view model returned by getInstance keeps these values between tests, so they are set
        // back here.
        vm.typeFilter = ""; vm.statusFilter = -1; vm.remoteStatusFilter = -1; vm.searchText = ""
        vm.sortOrder = SortOrder.DESC; vm.filterScope = EventFilterScope.ALL
        // Selecting 2000 restores the cache cap that storeUpdatesByLocalIdAndKeepsToTheCap lowers.
        CacheLimitItem("200", listOf("2000")).onSelect("2000")
        // A status of 0 turns off the failure that uploadFailureAndSuccessAreMarkedPerAppId sets
        // on the upload path.
        TestSupport.server.failPath("/service/2/app_log/", 0)
        settle()
    }

    @Test
    fun eventsOfTheCurrentAppFollowTheSdkPipelineOnce() {
        val (_, sdk) = TestSupport.hostWithApp("6001")
        // Two SDK instances run under different app ids; the tab must list only 6001's events.
        val (_, other) = TestSupport.hostWithApp("6002")
        val tab = openEvents("6001")
        sdk.onEventV3("e6001_a", JSONObject().put("n", 1))
        other.onEventV3("e6002_a", null)
        waitFor("stored") { tab.row("e6001_a")?.progress == EventStatus.DB_SAVED }
        assertTrue(tab.rows().all { it.appId == "6001" })
        sdk.flush()
        // The row moves on to UPLOADED in place, so the name still appears only once.
        waitFor("uploaded") { tab.row("e6001_a")?.progress == EventStatus.UPLOADED }
        assertEquals(1, tab.rows().count { it.eventName == "e6001_a" })
        // The total and success counters match the rows shown.
        assertEquals("${tab.rows().size}", tab.totalNumText.num.text.toString())
        assertEquals("${tab.rows().count { it.progress == EventStatus.UPLOADED }}", tab.successNumText.num.text.toString())
        assertTrue(tab.totalNumText.num.isShown && tab.successNumText.num.isShown)

        // keyword search after the debounce, the clear button, and the history chip a row tap leaves
        tab.keyword.setText("e6001")
        // The keyword applies after a debounce, so the looper is advanced. Rows match on the event
        // name or on their JSON text.
        settle()
        assertTrue(tab.rows().isNotEmpty() && tab.rows().all { it.eventName.contains("e6001") || it.jsonText.contains("e6001") })
        tab.findViewById<View>(R.id.btn_clear_keyword).performClick()
        settle()
        assertEquals("", vm.searchText)
        // A history entry shows up as a chip, and tapping it fills in the keyword.
        SearchHistory.addHistory("e6001_a")
        settle()
        tapText(tab.historyLayout, "e6001_a")
        assertEquals("e6001_a", tab.keyword.text.toString())
        tab.keyword.setText("")
        settle()
    }

    @Test
    fun uploadFailureAndSuccessAreMarkedPerAppId() {
        val (_, sdk) = TestSupport.hostWithApp("6003")
        val tab = openEvents("6003")
        sdk.onEventV3("e6003_a", null)
        waitFor("stored") { tab.row("e6003_a")?.progress == EventStatus.DB_SAVED }
        // A 500 on the upload path marks the row failed and adds F:6003 to idOptions. After a
        // successful upload, S:6003 replaces it.
        TestSupport.server.failPath("/service/2/app_log/", 500)
        sdk.flush()
        waitFor("failed") { tab.row("e6003_a")?.progress == EventStatus.UPLOAD_FAILED }
        assertTrue(vm.idOptions.value!!.contains("F:6003"))
        TestSupport.server.failPath("/service/2/app_log/", 0)
        sdk.flush()
        waitFor("uploaded") { tab.row("e6003_a")?.progress == EventStatus.UPLOADED }
        assertTrue(vm.idOptions.value!!.contains("S:6003") && !vm.idOptions.value!!.contains("F:6003"))
    }

    @Test
    fun storeUpdatesByLocalIdAndKeepsToTheCap() {
        val tab = openEvents("6004")
        val t = System.currentTimeMillis()
        // The same local id at two stages updates a single row, which ends at DB_SAVED.
        AppRouter.processor.processEvent(sdkEvent("6004", "6004-1", "e6004_a", t), EventStatus.ACCEPTED)
        AppRouter.processor.processEvent(sdkEvent("6004", "6004-1", "e6004_a", t), EventStatus.DB_SAVED)
        settle()
        assertEquals(listOf(EventStatus.DB_SAVED), tab.rows().filter { it.id == "6004-1" }.map { it.progress })

        // a lower cache setting trims the oldest events at the next one
        for (i in 0..200) AppRouter.processor.processEvent(sdkEvent("6004", "6004-n$i", "e6004_n", t + i), EventStatus.ACCEPTED)
        // At least 202 events are stored when the cap drops to 200. The next event brings the list
        // to exactly 200, with it last.
        CacheLimitItem("2000", listOf("200")).onSelect("200")
        AppRouter.processor.processEvent(sdkEvent("6004", "6004-last", "e6004_n", t + 300), EventStatus.ACCEPTED)
        assertEquals(200, vm.events.size)
        assertEquals("6004-last", vm.events.last().id)
    }

    @Test
    fun filtersSortAndClearShapeTheList() {
        val tab = openEvents("6005")
        val t = System.currentTimeMillis()
        val post = { id: String, name: String, at: Long, type: String ->
            AppRouter.processor.processEvent(sdkEvent("6005", id, name, at, type), EventStatus.DB_SAVED)
        }
        post("6005-1", "e6005_buy", t, "EVENT_V3")
        post("6005-2", "bav2b_page", t + 1, "EVENT_V3")
        post("6005-3", "e6005_x", t + 2, "LAUNCH")
        // 6005-4 stays at ACCEPTED. 6005-1 is marked uploaded by updateUploadStatus, and the
        // metadata disables e6005_pay.
        AppRouter.processor.processEvent(sdkEvent("6005", "6005-4", "e6005_pay", t + 3), EventStatus.ACCEPTED)
        AppRouter.processor.updateUploadStatus("6005", JSONObject().put("\$\$UPLOAD_STATUS", "success")
            .put("\$\$EVENT_LOCAL_ID_ARRAY", org.json.JSONArray().put("6005-1")))
        EventMetaObserver<Any>("6005").onChanged(org.json.JSONArray().put(JSONObject().put("name", "e6005_pay").put("status", 0)))
        settle()
        val ids = { tab.rows().map { it.id } }
        // The default sort is by time, newest first.
        assertEquals(listOf("6005-4", "6005-3", "6005-2", "6005-1"), ids())

        tab.findViewById<View>(R.id.more_btn).performClick()
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.filter_more_panel).visibility)
        val type = tab.findViewById<DropMenu>(R.id.type)
        // The type options split the EVENT_V3 rows by name, putting bav2b_page apart from the
        // other two, and select the LAUNCH row on its own.
        pick(type, "自定义事件"); assertEquals(listOf("6005-4", "6005-1"), ids())
        pick(type, "全埋点事件"); assertEquals(listOf("6005-2"), ids())
        pick(type, "应用启动"); assertEquals(listOf("6005-3"), ids())
        pick(type, "全部类型")
        val status = tab.findViewById<DropMenu>(R.id.filter_local_status)
        // The local status options pick the uploaded 6005-1 or the only-collected 6005-4.
        pick(status, "上报成功"); assertEquals(listOf("6005-1"), ids())
        pick(status, "已采集"); assertEquals(listOf("6005-4"), ids())
        pick(status, "全部上报状态")
        val remote = tab.findViewById<DropMenu>(R.id.filter_remote_status)
        // The remote status option picks the row whose name the metadata disabled.
        pick(remote, "已禁用"); assertEquals(listOf("6005-4"), ids())
        pick(remote, "全部录入状态")

        // search scopes: content in "模糊搜索", a name regex in "事件名搜索", where a bad pattern hides all
        tab.keyword.setText("ve6005_buy"); settle(); assertEquals(listOf("6005-1"), ids())
        // The content search above matched ve6005_buy because sdkEvent stores v plus the name in
        // param k. Name search treats the keyword as a regex, and a pattern that fails to compile
        // matches nothing.
        pick(tab.findViewById(R.id.search_scope), "事件名搜索")
        tab.keyword.setText("^e6005_(buy|pay)$"); settle(); assertEquals(listOf("6005-4", "6005-1"), ids())
        tab.keyword.setText("e6005_(("); settle(); assertEquals(emptyList<String>(), ids())
        tab.keyword.setText(""); settle()

        // applyOrder fixes DESC first, so one tap gives oldest first and a second tap restores
        // DESC.
        tab.findViewById<SortBtn>(R.id.sort).applyOrder(SortOrder.DESC)
        tab.findViewById<View>(R.id.sort).findViewById<View>(R.id.btn).performClick(); settle()
        assertEquals(listOf("6005-1", "6005-2", "6005-3", "6005-4"), ids())
        tab.findViewById<View>(R.id.sort).findViewById<View>(R.id.btn).performClick(); settle()

        // clear after the confirm dialog: hidden by default, removed when set
        tab.findViewById<View>(R.id.clear).performClick(); settle()
        // By default, clearing only hides rows and 6005-1 stays in vm.events. With removal
        // switched on, clearing drops it from vm.events.
        tapText(topDialog(), "清空")
        assertEquals(emptyList<String>(), ids())
        assertTrue(vm.events.any { it.id == "6005-1" })
        AppLogDevTools.setRemoveEventWhenClear(true)
        tab.findViewById<View>(R.id.clear).performClick(); settle()
        tapText(topDialog(), "清空")
        // Set back to the default before the check so later tests are not affected.
        AppLogDevTools.setRemoveEventWhenClear(false)
        assertTrue(vm.events.none { it.id == "6005-1" })
    }
}
