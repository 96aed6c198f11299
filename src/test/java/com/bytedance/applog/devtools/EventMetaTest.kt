/*
 * Tests event metadata fetched for an app id from the test server. The events tab marks each row
 * with a paramCount and shows a warning total, and the fetched array is cached in LocalStore with
 * a timestamp. Further tests check the pull button's toasts with and without keys, the verdict
 * strings EventChecker returns once EventMetaObserver has fed it metadata, and the expiry of a
 * timestamped cache entry.
 */
package com.bytedance.applog.devtools

import android.view.View
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EventMetaTest {
    /**
     * Two entries: an enabled event with typed params and a disabled one. The checker test reuses
     * the array with the name prefix swapped.
     */
    private val meta = JSONArray("""[
        {"name":"e6010_ok","cn_name":"好事件","status":1,"params":[
            {"name":"n","value_type":"INT"},{"name":"s","value_type":"STRING"},{"name":"b","value_type":"BOOLEAN"}]},
        {"name":"e6010_off","status":0}]""")

    @Test
    fun metadataFromOpenApiChecksTheEventsAfterInitAndOnPull() {
        val server = TestSupport.server
        server.registerCredentials("6010", "ak6010", "sk6010")
        server.registerEventMeta("6010", meta)
        // The domain and keys are set before the SDK is hosted, so the fetch made at init can use
        // them.
        AppLogDevTools.setCustomDomain(server.url)
        AppLogDevTools.setOpenApiAuthKey("6010", "ak6010", "sk6010")
        val (_, sdk) = TestSupport.hostWithApp("6010")
        val tab = openEvents("6010")
        sdk.onEventV3("e6010_ok", JSONObject().put("n", "x"))
        sdk.onEventV3("e6010_off", null)
        sdk.onEventV3("e6010_new", null)
        // Each of the three rows reaches a paramCount of 1 and the warning total reaches 3. Once
        // e6010_new is added to the metadata, its count drops to 0.
        waitFor("metadata 3 s after init") { tab.row("e6010_ok")?.paramCount == 1 }
        assertEquals("好事件", tab.row("e6010_ok")!!.getDisplayName())
        assertEquals(1, tab.row("e6010_off")!!.paramCount)
        assertEquals(1, tab.row("e6010_new")!!.paramCount)
        assertEquals(3, tab.warningNumText.num.text.toString().toInt())
        // The cache key is event_meta@ plus the app id, read here with a six-hour maximum age in
        // ms.
        assertEquals(meta.length(), LocalStore.getJsonArray("event_meta@6010", 6L * 3600 * 1000)!!.length())

        // the pull button asks again, bypassing the cache
        server.registerEventMeta("6010", JSONArray(meta.toString()).put(JSONObject().put("name", "e6010_new")))
        // The pull goes to the server again even though a cached copy is fresh.
        tab.findViewById<View>(R.id.pull).performClick()
        waitFor("pulled") { ShadowToast.getTextOfLatestToast() == "元数据获取成功" }
        waitFor("rechecked") { tab.row("e6010_new")?.paramCount == 0 }

        // a wrong secret key is refused by the server
        AppLogDevTools.setOpenApiAuthKey("6010", "ak6010", "wrong")
        tab.findViewById<View>(R.id.pull).performClick()
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "元数据获取失败，请检查AK&SK是否正确" }
    }

    @Test
    fun pullWithoutKeysAsksForThem() {
        TestSupport.hostWithApp("6011")
        val tab = openEvents("6011")
        // With no keys set, a tap asks for them instead of fetching.
        tab.findViewById<View>(R.id.pull).performClick()
        assertEquals("获取元数据前请先设置AK&SK", ShadowToast.getTextOfLatestToast())
        // a long press tells what a tap does
        tab.findViewById<View>(R.id.pull).performLongClick()
        assertEquals("点击拉取最新的埋点元数据", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun checkerVerdictsFollowMetadataStatusAndType() {
        TestSupport.boot()
        val checker = EventChecker.getInstance("6012")
        // Before any metadata, a name starting with $ gets a warning, while an ordinary property
        // gets an empty verdict.
        assertEquals("W:KEY与系统预留KEY名规则冲突", checker.validateEventName("\$e"))
        assertEquals("", checker.validateProperty("e6012", "ok_key", 1))
        EventMetaObserver<JSONArray>("6012").onChanged(JSONArray(meta.toString().replace("e6010", "e6012")))
        // Verdicts are null for launch, empty for a known good name, W:-prefixed for warnings and
        // T:-prefixed for tips such as an unknown event.
        assertNull(checker.validateEventName("launch"))
        assertEquals("", checker.validateEventName("e6012_ok"))
        assertEquals("W:事件已被禁用", checker.validateEventName("e6012_off"))
        assertEquals("T:新增事件", checker.validateEventName("e6012_new"))
        assertEquals("W:新增事件，且KEY不合法（支持字母数字._-，且不超过255个字符）", checker.validateEventName("e 6012"))
        assertEquals("", checker.validateProperty("e6012_ok", "n", 3))
        assertEquals("W:属性值类型错误:Integer", checker.validateProperty("e6012_ok", "n", "x"))
        // A number for a STRING param warns that it will be converted, while the string TRUE
        // passes as a BOOLEAN.
        assertEquals("W:属性值类型错误:String，上报后会被强制转换", checker.validateProperty("e6012_ok", "s", 1))
        assertEquals("", checker.validateProperty("e6012_ok", "b", "TRUE"))
        assertEquals("W:属性值类型错误:Boolean", checker.validateProperty("e6012_ok", "b", 1))
        assertEquals("T:新增属性", checker.validateProperty("e6012_ok", "extra", 1))
        // A $-prefixed key gets no verdict at all.
        assertNull(checker.validateProperty("e6012_ok", "\$latitude", "x"))
    }

    @Test
    fun timestampedCacheExpires() {
        TestSupport.boot()
        // getJsonArray takes a maximum age in ms. After a 5 ms sleep, a 1 ms limit yields null,
        // and the later read with a 60 s limit is null too.
        LocalStore.putStringWithTimestamp("event_meta@6013", "[1]")
        assertEquals(1, LocalStore.getJsonArray("event_meta@6013", 60_000)!!.length())
        Thread.sleep(5)
        assertNull(LocalStore.getJsonArray("event_meta@6013", 1))
        assertNull(LocalStore.getJsonArray("event_meta@6013", 60_000))
    }
}
