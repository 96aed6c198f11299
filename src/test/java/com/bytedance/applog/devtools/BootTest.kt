/*
 * Robolectric tests of the library's start-up and public API. TestSupport.hostWithApp starts a
 * host app with an SDK instance, and the tests then watch AppState, EventLogViewModel,
 * ChannelManager and the SDK's global EventBus for what the provider wired up. events filters the
 * shared event log by app id and name, and busEvents records bus messages into a list that waitFor
 * polls. One test swaps AppState's private apps map through reflection and restores it in finally,
 * so later tests see the registry they had before.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.AppLog
import com.bytedance.applog.log.EventBus
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CopyOnWriteArrayList

/** The provider's boot and what it listens to, AppState's rules, the public API. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    /**
     * The event log is shared by all tests, so each test filters by its own app id.
     */
    private fun events(appId: String, name: String) =
        EventLogViewModel.getInstance().events.filter { it.appId == appId && it.eventName == name }

    /** The events the bus delivers on topic, after the provider's listeners have seen them. */
    private fun busEvents(topic: String): List<JSONObject> {
        // A CopyOnWriteArrayList lets the listener add entries while the test thread iterates.
        val seen = CopyOnWriteArrayList<JSONObject>()
        // Recording starts at this call, so only messages posted afterwards are kept; payloads
        // that are not a JSONObject are skipped.
        EventBus.global.get().listen(topic) { if (it is JSONObject) seen.add(it) }
        return seen
    }

    @Test
    fun providerBootWiresEverySdkEventIntoTheAppState() {
        // The server's settings carry priority_config, which then appears in configLive under
        // 分级配置.
        TestSupport.server.registerSettings("4001", JSONObject().put("priority_config", JSONObject().put("p", 1)))
        val (_, sdk) = TestSupport.hostWithApp("4001")
        assertTrue(AppLog.isDevToolsEnable())
        val app = AppState.getOrCreateApp("4001")
        // Every source must have arrived: status 已启动, a device id, the priority config, custom
        // params, and debug info whose device_id equals didLive.
        waitFor("started and registered") {
            app.statusLive.value == "已启动" && !app.didLive.value.isNullOrEmpty()
                    && app.configLive.value?.optJSONObject("分级配置")?.optInt("p") == 1
                    && app.customParamsLive.value?.has("diff") == true
                    && app.debugInfoLive.value?.optString("device_id") == app.didLive.value
        }
        sdk.onEventV3("boot_4001", JSONObject().put("k", 1))
        // The event moves to DB_SAVED and, after flush, to UPLOADED, while staying a single entry.
        waitFor("event saved") { events("4001", "boot_4001").firstOrNull()?.progress == EventStatus.DB_SAVED }
        sdk.flush()
        waitFor("event uploaded") { events("4001", "boot_4001").firstOrNull()?.progress == EventStatus.UPLOADED }
        assertEquals(1, events("4001", "boot_4001").size)
        // idOptions lists the app as "S:" plus its id.
        assertTrue(EventLogViewModel.getInstance().idOptions.value!!.contains("S:4001"))
        // The SDK's log lines reach the log page through the provider's LogFilter.
        assertTrue(ChannelManager.getInstance().logs.any { it.appId == "4001" })
    }

    @Test
    fun ownInstanceStaysOutOfHostAppsAndEvents() {
        val (activity, _) = TestSupport.hostWithApp("4002")
        // Listening starts before the own instance sends, so its save message is caught.
        val saved = busEvents("applog_event_save_db")
        DevToolsAnalytics.initialize(activity)
        // Without the "devtools_" prefix only the app id keeps it out of the host's list.
        DevToolsAnalytics.getAppLogInstance().onEventV3("own_4002", null)
        waitFor("own event saved") { saved.any { it.optString("event") == "own_4002" } }
        // The library's own app id is neither registered nor shown among the logged events.
        assertFalse(AppState.appIdsLive.value!!.contains(DevToolsUtils.appId))
        assertTrue(EventLogViewModel.getInstance().events.none { it.appId == DevToolsUtils.appId })
    }

    @Test
    fun placeholderAppMovesToTheRealIdAndFirstAppBecomesCurrent() {
        // The placeholder "--" is made current; registering 4003 then moves the current id to 4003
        // and keeps the same AppState object.
        val placeholder = AppState.getOrCreateApp("--")
        AppState.setCurrentAppId("--")
        waitFor("placeholder current") { AppState.currentAppId.value == "--" }
        AppState.register("4003", "ch")
        waitFor("moved") { AppState.currentAppId.value == "4003" }
        assertSame(placeholder, AppState.getOrCreateApp("4003"))
        assertTrue(AppState.appIdsLive.value!!.contains("4003"))
        assertFalse(AppState.appIdsLive.value!!.contains("--"))

        // The registry is process-wide: it is emptied for this case and given back after.
        val field = AppState::class.java.getDeclaredField("apps").apply { isAccessible = true }
        val apps = field.get(null)
        try {
            field.set(null, mutableMapOf<String, AppState>())
            AppState.register("4004", "ch")
            AppState.register("4005", "ch")
            // With an empty registry, the first registered app becomes current and the event log's
            // app filter follows it.
            waitFor("first is current") { AppState.appIdsLive.value == listOf("4004", "4005") }
            assertEquals("4004", AppState.currentAppId.value)
            assertEquals("4004", EventLogViewModel.getInstance().appIdFilter)
        } finally {
            field.set(null, apps)
            // Registering 4005 again and making it current puts the restored registry back into
            // the live values.
            AppState.register("4005", "ch")
            AppState.setCurrentAppId("4005")
            // A post still pending when the test ends is dropped with the looper, and blocks later ones.
            waitFor("registry back") { AppState.currentAppId.value == "4005" && AppState.appIdsLive.value!!.size > 2 }
        }
    }

    @Test
    fun publicApiReachesTheClientListsAndTracker() {
        val (activity, sdk) = TestSupport.hostWithApp("4006")
        val server = TestSupport.server
        server.registerCredentials("4006", "ak4006", "sk4006")
        server.registerEventMeta("4006", JSONArray().put(JSONObject().put("name", "meta_4006")))
        // The trailing slash is dropped from RestClient.baseUrl.
        AppLogDevTools.setCustomDomain(server.url + "/")
        assertEquals(server.url, RestClient.baseUrl)
        // An empty secret key leaves no credentials stored for the app.
        AppLogDevTools.setOpenApiAuthKey("4006", "ak4006", "")
        assertNull(RestClient.credentials["4006"])
        AppLogDevTools.setOpenApiAuthKey("4006", "ak4006", "sk4006")
        // With both keys set, the meta query gets the server's list for the app.
        assertEquals("meta_4006", RestClient.instance.queryEventMeta("4006", true).getJSONObject(0).getString("name"))

        AppLogDevTools.setPresetEvents(setOf("preset_4006"))
        AppLogDevTools.setPresetParams(setOf("Preset_Param_4006"))
        // Preset names match regardless of case: PRESET_4006 counts as reserved, and the param is
        // held in lowercase.
        assertTrue(DevToolsUtils.isReservedEvent("PRESET_4006"))
        assertTrue(DevToolsUtils.HIDDEN_PROPERTY_KEYS.contains("preset_param_4006"))
        sdk.onEventV3("preset_4006", null)
        val vm = EventLogViewModel.getInstance()
        try {
            AppState.setCurrentAppId("4006")
            // The preset event is still listed under the EVENT_V3_1 type filter; the filter is
            // reset in finally so it does not carry over to other tests.
            vm.typeFilter = "EVENT_V3_1"
            waitFor("preset event listed") { vm.filteredEvents.value.orEmpty().any { it.eventName == "preset_4006" } }
        } finally {
            vm.typeFilter = ""
            vm.refreshFilteredEvents()
        }

        DevToolsAnalytics.initialize(activity)
        val tracked = busEvents("applog_event_receive")
        try {
            // With tracking off, off_4006 is never sent; with tracking on, on_4006 arrives with
            // the devtools_ prefix.
            AppLogDevTools.setTrackEnabled(false)
            DevToolsAnalytics.trackEvent("off_4006", null)
            AppLogDevTools.setTrackEnabled(true)
            DevToolsAnalytics.trackEvent("on_4006", null)
            waitFor("tracked") { tracked.any { it.optString("event") == "devtools_on_4006" } }
            assertTrue(tracked.none { it.optString("event") == "devtools_off_4006" })
        } finally {
            AppLogDevTools.setTrackEnabled(true)
        }
    }
}
