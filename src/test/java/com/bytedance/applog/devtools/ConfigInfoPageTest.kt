/*
 * Drives the panel end to end against the test server. It registers settings and AB config for one
 * app id, hosts the SDK, posts and uploads an event, opens the console and taps the config item.
 * It then checks the pushed page: the ID rows against the SDK header, a copy button through the
 * clipboard, and the config cards, read by title with their cells looked up by label. The finally
 * block taps the panel's title view even when an assertion fails, so the page is not left open.
 */
package com.bytedance.applog.devtools

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigInfoPageTest {

    /**
     * Flattens a view tree depth-first with each parent before its children, so a search over the
     * result also sees the ViewGroups themselves, such as the card views found by type below.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    private fun label(v: View) = v.findViewById<TextView>(R.id.label).text.toString()

    @Test
    fun pageShowsTheIdsAndHeaderTheSdkPosted() {
        TestSupport.server.registerSettings("5011", JSONObject("{\"blocklist\":{\"v3\":[\"blocked5011\"]}}"))
        TestSupport.server.registerAbConfig("5011", JSONObject("{\"k5011\":{\"vid\":\"7\",\"val\":true}}"))
        val (activity, sdk) = TestSupport.hostWithApp("5011")
        sdk.setHeaderInfo("key5011", "v5011")
        sdk.onEventV3("e5011", null)
        sdk.flush()
        // Waits until the server has counted an event for this app id, so the header ids and the
        // upload answer exist before the page reads them.
        waitFor("uploaded") { TestSupport.server.getReceivedEventCount("5011") > 0 }
        AppLogDevTools.showPanel()
        val decor = activity.window.decorView
        waitFor("panel shown") { decor.findViewById<View>(R.id.nav_console) != null }
        // Makes this app id the current one in the switcher before the console is opened.
        DevToolsPanel.AppIdChangeListener().onItemSelected("5011")
        decor.findViewById<View>(R.id.nav_console).performClick()
        waitFor("console item") { views(decor).any { it is TextView && it.text == "配置信息" } }
        (views(decor).first { it is TextView && it.text == "配置信息" }.parent as View).performClick()
        // The page stack is read at its last index, which is the top page.
        waitFor("page shown") { PageStack.pageStack.valueAt(PageStack.pageStack.size() - 1) is BaseInfoItem }
        val page = PageStack.pageStack.valueAt(PageStack.pageStack.size() - 1).view
        try {
            val header = sdk.header
            // Rebuilt on each call because waitFor polls while the page may still be filling in;
            // associateBy keeps the last row for a duplicated label.
            val rows = { views(page).filterIsInstance<TextInfoItemView>().associateBy { label(it) } }
            val text = { name: String -> rows()[name]!!.findViewById<TextView>(R.id.text).text.toString() }
            waitFor("ids shown") { text("DID") == header.optString("device_id") }
            assertEquals(header.optString("install_id"), text("IID"))
            assertEquals(header.optString("ssid"), text("SSID"))
            assertEquals(header.optString("bd_did"), text("BD_DID"))
            // The time difference must be an optional minus sign, digits and ms, for example
            // -12ms.
            waitFor("time difference") { text("与服务端时间差").matches(Regex("-?\\d+ms")) }

            rows()["DID"]!!.findViewById<View>(R.id.copy_btn).performClick()
            val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
            assertEquals(header.optString("device_id"), clip.getItemAt(0).text.toString())

            val card = { title: String ->
                views(page).filterIsInstance<ConfigCardView>().first { it.findViewById<TextView>(R.id.title).text == title }
            }
            val cells = { title: String -> views(card(title)).filterIsInstance<ConfigInfoView>().associateBy { it.label } }
            waitFor("header card") { cells("公共参数配置")["custom"] != null }
            assertEquals("v5011", (cells("公共参数配置")["custom"]!!.currentValue as JSONObject).optString("key5011"))
            // The cdid cell carries a tip text while the aid cell's tip is hidden.
            assertEquals("(敏感参数)", cells("公共参数配置")["cdid"]!!.tipView.text.toString())
            assertEquals(View.GONE, cells("公共参数配置")["aid"]!!.tipView.visibility)
            assertEquals("5011", cells("初始化配置")["APP ID"]!!.currentValue)
            // The upload answer's blocklist joins the settings in the server config card.
            waitFor("server config") { cells("服务端配置")["禁用V3事件"] != null && cells("服务端配置")["blocklist"] != null }

            val abCard = card("AB实验配置")
            // The AB card starts collapsed, and tapping its title row expands it. Its copy button
            // becomes visible only later, once the config has loaded.
            assertEquals(View.GONE, abCard.findViewById<View>(R.id.content).visibility)
            abCard.findViewById<View>(R.id.l_title).performClick()
            assertEquals(View.VISIBLE, abCard.findViewById<View>(R.id.content).visibility)
            waitFor("AB config") { abCard.findViewById<View>(R.id.copy_btn).visibility == View.VISIBLE }
            abCard.findViewById<View>(R.id.copy_btn).performClick()
            // The copied text parses as JSON keyed by experiment name, so the registered vid "7"
            // must come back.
            val ab = JSONObject(activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
            assertEquals("7", ab.getJSONObject("k5011").getString("vid"))
        } finally {
            decor.findViewById<View>(R.id.nav_title).performClick()
        }
    }
}
