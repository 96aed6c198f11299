/*
 * Robolectric tests of the AB-test console. Each test starts a host Activity whose SDK instance is
 * initialised against TestSupport.server, after that server has been given the test's credentials,
 * experiments and AB config. The tests then drive the panel by clicking views found by their
 * visible text. openConsole, host and openList build this state in order, and waitFor polls until
 * asynchronous loads land. Row helpers run a fixed 1080x1920 measure and layout so that
 * RecyclerView children exist without a drawn screen, and topPage reads the last PageStack entry.
 * Each test uses its own app id, from 8001 to 8008.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.AppLog
import com.bytedance.applog.AppLogManager
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import com.bytedance.applog.devtools.ui.component.LoadingView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import com.bytedance.applog.devtools.ui.component.PointText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AbTestTest {

    /**
     * Epoch seconds, the unit used for the start_time and end_time strings below.
     */
    private val now get() = System.currentTimeMillis() / 1000

    /**
     * Builds one experiment JSON that started a day ago, with each version named "v" plus its id;
     * for example, 811 to {color: red} becomes {id: 811, name: v811, config: {color: red}}.
     */
    private fun experiment(id: Int, name: String, status: Int, endTime: String, vararg versions: Pair<Int, JSONObject>) =
        JSONObject().put("id", id).put("name", name).put("desc", "desc of $name").put("status", status)
            .put("start_time", "${now - 86400}").put("end_time", endTime)
            .put("versions", JSONArray(versions.map { (vid, config) ->
                JSONObject().put("id", vid).put("name", "v$vid").put("config", config)
            }))

    /** The SDK's AB config puts this device in version 811 of experiment 81. */
    private val inGroup811 = JSONObject().put("color", JSONObject().put("vid", "811").put("val", "red"))

    /**
     * Experiment 81 has status 1 and ends 3 days plus 1 hour from now, i.e. 262800 seconds, which
     * stays above 3 whole days while the test runs. Experiment 82 has status 0 and ended an hour
     * ago.
     */
    private fun twoExperiments() = JSONArray()
        .put(experiment(81, "running exp", 1, "${now + 3 * 86400 + 3600}",
            811 to JSONObject().put("color", "red"), 812 to JSONObject().put("size", 2)))
        .put(experiment(82, "ended exp", 0, "${now - 3600}", 821 to JSONObject()))

    /** Host app (SDK inited against the stand-in server) with AK/SK set when [credentials], the panel open on the console tab. */
    private fun openConsole(appId: String, experiments: JSONArray, abConfig: JSONObject, credentials: Boolean = true): Activity {
        // The server is set up before host starts the SDK, so the AB config pull it makes can find
        // abConfig.
        TestSupport.server.registerCredentials(appId, "ak$appId", "sk$appId")
        TestSupport.server.registerExperiments(appId, experiments)
        TestSupport.server.registerAbConfig(appId, abConfig)
        AppLogDevTools.setCustomDomain(TestSupport.server.url)
        // With credentials false the server still knows the AK/SK, but the library is never told
        // them.
        if (credentials) AppLogDevTools.setOpenApiAuthKey(appId, "ak$appId", "sk$appId")
        val activity = host(appId)
        // Earlier tests' pages are closed, ending their exit animations as a drawn screen would.
        while (PageStack.pageStack.size() > 1) PageStack.PopAnimationListener(topPage.also { PageStack.pop(null) }, null).onAnimationEnd(null)
        // Waits until every key of abConfig is in LocalStore; an empty abConfig passes at once.
        waitFor("AB config pulled") { abConfig.keys().asSequence().all { LocalStore.getAbConfig(appId).has(it) } }
        // Set before the panel is shown, so the panel opens on this test's app.
        AppState.currentAppId.value = appId
        AppLogDevTools.showPanel()
        waitFor("panel shown") { activity.window.decorView.findViewById<View>(R.id.nav_console) != null }
        activity.window.decorView.findViewById<View>(R.id.nav_console).performClick()
        return activity
    }

    /**
     * As TestSupport.hostWithApp, but the SDK stand-in gets the Application the library booted with: Robolectric
     * gives each test a new one, and the SDK's AB storage must be the file the library reads, as in one app process.
     */
    private fun host(appId: String): Activity {
        TestSupport.boot()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Each call makes a new AppLog instance for appId pointed at the server URL; the waitFor
        // then blocks until AppState lists the id.
        AppLog.newInstance().init(AppLifeCycleProvider.getApplication()!!, InitConfig(appId, "test").apply { setDomain(TestSupport.server.url) })
        waitFor("$appId registered") { AppState.appIdsLive.value?.contains(appId) == true }
        return activity
    }

    private fun openList(appId: String, abConfig: JSONObject = inGroup811): Activity {
        // Tapping 实验分流 opens the experiment list page, and both experiments must be shown before
        // the tests read rows().
        val activity = openConsole(appId, twoExperiments(), abConfig)
        tapText(activity.console, "实验分流")
        waitFor("experiment rows") { rows().size == 2 }
        return activity
    }

    private val Activity.console: View get() = window.decorView.findViewById(R.id.consoleFragment)

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null
     * when there is none.
     */
    private fun View.withText(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) (0 until childCount).forEach { getChildAt(it).withText(text)?.let { v -> return v } }
        return null
    }

    /** Taps the clickable view that shows [text] (a console item, a row or a chip). */
    private fun tapText(root: View, text: String) {
        // lateinit because the view is only assigned inside the waitFor lambda, once it has been
        // found.
        lateinit var view: View
        waitFor("view showing $text") { root.withText(text)?.let { view = it } != null }
        // The matched view is often a TextView inside a row or chip, so this climbs to the nearest
        // ancestor that has a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * The top page is the entry at index size minus one.
     */
    private val topPage get() = PageStack.pageStack.valueAt(PageStack.pageStack.size() - 1)

    private fun RecyclerView.laidOut(): List<View> {
        // A RecyclerView only creates children after measure and layout, so this forces a fixed
        // pass; the result holds only the rows that fit in 1920 pixels.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return (0 until childCount).map { getChildAt(it) }
    }

    private fun rows(): List<View> {
        val list = topPage.view.findViewById<RecyclerView>(R.id.list)
        // A hidden list counts as no rows, so waits on rows().size see 0 while the placeholder
        // shows.
        return if (list.visibility == View.VISIBLE) list.laidOut() else emptyList()
    }

    private fun rowText(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun experimentListIsFetchedWithStatusDaysLeftAndTags() {
        openList("8001")
        val (running, ended) = rows()
        assertEquals("running exp", rowText(running, R.id.name))
        // The AB config holds vid 811, so row 81 names its hit version and shows hit_tag. The
        // ended row 82 has no hit and shows its version count instead.
        assertEquals("进组变体：v811", rowText(running, R.id.config))
        assertEquals(View.VISIBLE, running.findViewById<View>(R.id.hit_tag).visibility)
        assertEquals(View.GONE, running.findViewById<View>(R.id.view_tag).visibility)
        // 3 days and 1 hour left is shown as 剩余3天.
        assertNotNull(running.withText("进行中 | 剩余3天"))
        assertEquals("变体数：1", rowText(ended, R.id.config))
        assertEquals(View.GONE, ended.findViewById<View>(R.id.hit_tag).visibility)
        assertNotNull(ended.withText("已结束"))
    }

    @Test
    fun keywordHistoryChipsAndHitFilterNarrowTheList() {
        openList("8002")
        val keyword = topPage.view.findViewById<EditText>(R.id.keyword)
        keyword.setText("ended")
        waitFor("keyword search") { rows().map { rowText(it, R.id.name) } == listOf("ended exp") }
        // Opening an experiment marks it viewed and keeps its name as a history chip.
        tapText(rows()[0], "ended exp")
        waitFor("detail page") { topPage is AbTestDetailPage }
        PageStack.pop(null)
        keyword.setText("")
        // Clearing the keyword brings both rows back; the ended row, second in the list, now
        // carries view_tag.
        waitFor("viewed tag") { rows().size == 2 && rows()[1].findViewById<View>(R.id.view_tag).visibility == View.VISIBLE }
        tapText(topPage.view.findViewById<LinearLayout>(R.id.history_container), "ended exp")
        assertEquals("ended exp", keyword.text.toString())
        waitFor("history search") { rows().size == 1 }

        keyword.setText("")
        topPage.view.findViewById<View>(R.id.filter_type).performClick()
        // The type filter opens a PopupWindow outside the page, reached through the shadow of what
        // TestSupport.boot returns.
        tapText(shadowOf(TestSupport.boot()).latestPopupWindow.contentView, "已命中实验")
        // Only experiment 81 is hit, through vid 811 in inGroup811.
        waitFor("hit filter") { rows().map { rowText(it, R.id.name) } == listOf("running exp") }
    }

    @Test
    fun withoutAkSkNothingIsFetchedAndTheListAsksForThem() {
        val activity = openConsole("8003", twoExperiments(), JSONObject(), credentials = false)
        tapText(activity.console, "实验分流")
        val placeholder = topPage.view.findViewById<PlaceholderView>(R.id.placeholder)
        waitFor("AK&SK message") { placeholder.textView.text.toString() == "获取实验列表前请先设置AK&SK" }
        // No AK/SK means the view model fetched nothing, while the placeholder asks for the keys.
        assertTrue(AbTestViewModel.get("8003").experiments.isEmpty())
        assertTrue(rows().isEmpty())
    }

    @Test
    fun detailShowsVersionsAndConfirmWritesTheChosenConfigForTheSdk() {
        val activity = openList("8004")
        tapText(rows()[0], "running exp")
        waitFor("detail page") { topPage is AbTestDetailPage }
        val page = topPage.view
        val info = page.findViewById<View>(R.id.base_info)
        assertNotNull(info.withText("desc of running exp"))
        assertNotNull(info.withText("进行中"))
        val versions = page.findViewById<LinearLayout>(R.id.version_list)
        waitFor("version rows") { versions.childCount == 2 }
        val v811 = versions.getChildAt(0)
        assertEquals("[v811] [进组] 811", rowText(v811, R.id.name))
        assertNotNull(v811.findViewById<View>(R.id.json_config).withText("\"color\": \"red\""))
        // Versions start read-only, so the radio button of the unchosen v812 is disabled until
        // edit_switch is turned on, which also marks experiment 81 as modified.
        assertFalse(versions.getChildAt(1).findViewById<RadioButton>(R.id.select_btn).isEnabled)

        page.findViewById<Switch>(R.id.edit_switch).performClick()
        waitFor("versions editable") { versions.getChildAt(1).findViewById<RadioButton>(R.id.select_btn).isEnabled }
        assertTrue(AbTestViewModel.get("8004").isModified(81))
        versions.getChildAt(1).findViewById<RadioButton>(R.id.select_btn).performClick()
        waitFor("v812 chosen") { versions.getChildAt(1).findViewById<RadioButton>(R.id.select_btn).isChecked }
        // Confirming writes the chosen version's config to LocalStore: size with vid 812 replaces
        // color, and the SDK instance then reads size as 2.
        page.findViewById<View>(R.id.ok_btn).performClick()

        waitFor("confirmation") { activity.window.decorView.withText("模拟实验进组成功，请重新打开APP后验证分流结果") != null }
        val stored = LocalStore.getAbConfig("8004")
        assertEquals("812", stored.getJSONObject("size").getString("vid"))
        assertFalse(stored.has("color"))
        assertEquals(2, AppLogManager.getInstance("8004")!!.getAbConfig("size", 0))
        PageStack.pop(null)
        // Back on the list, row 81 shows mock_tag for the locally chosen version.
        waitFor("mock tag") { rows()[0].findViewById<View>(R.id.mock_tag).visibility == View.VISIBLE }
    }

    @Test
    fun abConfigRefreshPullsTheSdkConfigAndUpdatesTheCard() {
        val activity = openConsole("8005", JSONArray(), JSONObject())
        // The server's config changes after the console has opened, so only a refresh can bring
        // banner in.
        TestSupport.server.registerAbConfig("8005", JSONObject().put("banner", JSONObject().put("vid", "51").put("val", "top")))
        tapText(activity.console, "刷新实验配置")
        assertEquals("正在拉取，请稍后", ShadowToast.getTextOfLatestToast())
        waitFor("pull answered") { ShadowToast.getTextOfLatestToast() == "拉取成功~" }
        assertNotNull(activity.window.decorView.withText("success"))
        assertEquals("top", AppLogManager.getInstance("8005")!!.getAbConfig("banner", ""))
        tapText(activity.console, "刷新实验配置")
        // A second refresh right after the first gets the throttled toast.
        waitFor("second pull throttled") { ShadowToast.getTextOfLatestToast() == "被限流了~" }

        tapText(activity.console, "配置信息")
        // 配置信息 opens the config page, whose AB card shows the pulled vid.
        waitFor("AB card") { topPage.view.withText("\"vid\": \"51\"") != null }
    }

    @Test
    fun fetchMapsStatusCodesAndRowsShowDaysLeftOrAPlaceholder() {
        val appId = "8006"
        // Here the list is fetched by calling FetchAbTestAction directly, without the panel.
        host(appId)
        TestSupport.server.registerCredentials(appId, "ak", "sk")
        AppLogDevTools.setCustomDomain(TestSupport.server.url)
        AppLogDevTools.setOpenApiAuthKey(appId, "ak", "sk")
        // Status codes 1, 1, 1, 2, 3, 7 and 0 map to the statuses asserted below. Experiment a
        // ends 36 hours from now, b ended a minute ago, and the rest have an empty end time.
        TestSupport.server.registerExperiments(appId, JSONArray()
            .put(experiment(1, "a", 1, "${now + 36 * 3600}").put("start_time", "0"))
            .put(experiment(2, "b", 1, "${now - 60}"))
            .put(experiment(3, "c", 1, ""))
            .put(experiment(4, "d", 2, ""))
            .put(experiment(5, "e", 3, ""))
            .put(experiment(6, "f", 7, ""))
            .put(experiment(7, "g", 0, "")))
        val vm = AbTestViewModel.get(appId)
        FetchAbTestAction(vm).invoke()
        assertEquals(listOf(ExperimentStatus.RUNNING, ExperimentStatus.RUNNING, ExperimentStatus.RUNNING, ExperimentStatus.TO_SCHEDULE,
            ExperimentStatus.DEBUG, ExperimentStatus.DEBUG, ExperimentStatus.END), vm.experiments.map { it.status })
        // A start time of 0 is left unset.
        assertEquals(null, vm.experiments[0].startTime)

        // The adapter shows one LoadingView while loading, one PlaceholderView once loading is
        // false with no items, and otherwise one row per item.
        val adapter = ExperimentAdapter(null)
        val list = RecyclerView(TestSupport.boot()).apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        assertTrue(list.laidOut().single() is LoadingView)
        adapter.loading = false
        adapter.notifyDataSetChanged()
        assertTrue(list.laidOut().single() is PlaceholderView)
        adapter.items = vm.experiments.toList()
        adapter.notifyDataSetChanged()
        // 36 hours left shows 剩余1天, so days are whole days rounded down; an end a minute past
        // shows 剩余0天, and an empty end time shows "-".
        assertEquals(listOf("进行中 | 剩余1天", "进行中 | 剩余0天", "进行中 | -", "待调度", "调试中", "调试中", "已结束"),
            list.laidOut().map { it.findViewById<PointText>(R.id.status).text.text.toString() })
    }

    @Test
    fun experimentListIsCachedForTenMinutes() {
        val appId = "8007"
        host(appId)
        TestSupport.server.registerCredentials(appId, "ak", "sk")
        AppLogDevTools.setCustomDomain(TestSupport.server.url)
        AppLogDevTools.setOpenApiAuthKey(appId, "ak", "sk")
        val vm = AbTestViewModel.get(appId)
        TestSupport.server.registerExperiments(appId, JSONArray().put(experiment(1, "first", 1, "")))
        FetchAbTestAction(vm).invoke()
        TestSupport.server.registerExperiments(appId, JSONArray().put(experiment(2, "second", 1, "")))
        FetchAbTestAction(vm).invoke()
        // The second fetch comes from the cache, so the server's new list is not seen.
        assertEquals(listOf("first"), vm.experiments.map { it.name })
        // The cached list was written eleven minutes ago.
        val cache = LocalStore::class.java.getDeclaredField("cachePrefs").apply { isAccessible = true }.get(null) as SharedPreferences
        // The abtest_list@appId:ts timestamp is moved eleven minutes back through the private
        // cachePrefs field, past the ten-minute limit, so the next fetch reaches the server.
        cache.edit()
            .putLong("abtest_list@$appId:ts", System.currentTimeMillis() - 11 * 60 * 1000L).commit()
        FetchAbTestAction(vm).invoke()
        assertEquals(listOf("second"), vm.experiments.map { it.name })
    }

    @Test
    fun localOverridesReplaceDropAndAddKeysOfTheServerConfig() {
        TestSupport.boot()
        val vm = AbTestViewModel.get("8008")
        // In the config prefs, a key of the form appId:name with a JSON value replaces or adds
        // that server key, and an empty string drops it.
        LocalStore.getConfigPrefs()!!.edit()
            .putString("8008:color", JSONObject().put("vid", "9").put("val", "blue").toString())
            .putString("8008:gone", "")
            .putString("8008:extra", JSONObject().put("vid", "9").put("val", 1).toString())
            .commit()
        val server = JSONObject().put("color", JSONObject().put("vid", "8").put("val", "red"))
            .put("gone", JSONObject().put("vid", "8").put("val", 0))
            .put("keep", JSONObject().put("vid", "7").put("val", true))
        val merged = vm.buildMergedJson(server)
        // gone is dropped, extra is added, keep passes through unchanged, and color is replaced by
        // the local value.
        assertEquals(setOf("color", "extra", "keep"), merged.keys().asSequence().toSet())
        assertEquals("blue", merged.getJSONObject("color").get("val"))
        assertEquals(1, merged.getJSONObject("extra").get("val"))
        assertEquals("7", merged.getJSONObject("keep").get("vid"))
    }
}
