/*
 * Tests the pages behind the console that work on logged events. These are the event detail dialog
 * and more-actions menu, per-name statistics, the big-event page with its stored size threshold,
 * and the ignore-rule list along with the settings switch that adds or removes page and click
 * rules. Events are fed straight to AppRouter.processor as SDK-shaped JSON. The tests then move
 * through the panel by finding views by text and climbing to a clickable parent. Each test undoes
 * what it stores: ignore rules, the threshold and keywords.
 */
package com.bytedance.applog.devtools

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.jsonviewer.JsonViewer
import com.bytedance.applog.devtools.ui.component.IconTextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EventPagesTest {
    private val vm = EventLogViewModel.getInstance()

    /**
     * Reads the current clip's first item as text; it fails with a NullPointerException if nothing
     * has been copied.
     */
    private fun clipboard() = (RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE)
        as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /** The bound view holder of row i of a list, laid out if the screen has not done it yet. */
    private fun holder(list: RecyclerView, i: Int): RecyclerView.ViewHolder {
        // A holder created here is not attached to the list; it only carries row i's bound views.
        list.findViewHolderForAdapterPosition(i)?.let { return it }
        val adapter = list.adapter!!
        return adapter.createViewHolder(list, adapter.getItemViewType(i)).also { adapter.bindViewHolder(it, i) }
    }

    /** Opens the console tab and taps the item titled title; returns the page it pushes, if any. */
    private fun openConsoleItem(appId: String, title: String): View {
        val panel = panelView()
        DevToolsPanel.AppIdChangeListener().onItemSelected(appId)
        panel.findViewById<View>(R.id.nav_console).performClick()
        settle()
        // Taps the row, which pushes the item's page onto the page stack; the top page is returned
        // after settling.
        consoleRow(title).performClick()
        settle()
        return PageStack.pageStack.valueAt(PageStack.pageStack.size() - 1).view
    }

    /** The console grid's row titled title, scrolled into view. */
    private fun consoleRow(title: String): View {
        val grid = panelView().findViewById<RecyclerView>(R.id.grid)
        for (i in 0 until grid.adapter!!.itemCount) {
            grid.scrollToPosition(i)
            settle()
            var row = findText(grid, title) ?: continue
            // Climbs from the text view to the first clickable ancestor, which is the row that
            // handles the tap.
            while (!row.isClickable) row = row.parent as View
            return row
        }
        throw AssertionError("no console item $title")
    }

    private fun consoleTip(title: String) = consoleRow(title).findViewById<TextView>(R.id.tip).text.toString()

    private fun findText(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        // Depth-first search that returns the first view whose text matches exactly.
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    private fun backToConsole() {
        PageStack.pop(null)
        settle()
    }

    @Test
    fun rowOpensJsonWithChecksAndMoreButtonIgnoresFiltersAndCopies() {
        val tab = openEvents("6006")
        // Goes into the processor directly at the DB_SAVED stage, without an SDK instance.
        AppRouter.processor.processEvent(sdkEvent("6006", "6006-1", "e6006_a", System.currentTimeMillis()), EventStatus.DB_SAVED)
        settle()
        val row = holder(tab.content, 0) as EventListAdapter.EventViewHolder
        row.root.performClick(); settle()
        val detail = topDialog()
        assertEquals("e6006_a", (detail.findViewById<JsonViewer>(R.id.json_content).originJson as JSONObject).optString("event"))
        assertEquals("1", detail.findViewById<IconTextView>(R.id.params_total).num.text.toString())
        assertTrue(detail.findViewById<IconTextView>(R.id.params_total).num.isShown)
        detail.findViewById<View>(R.id.close_btn).performClick(); settle()

        // The more menu is tried three ways: keep only same-name rows through the keyword, copy
        // the row's JSON text, and ignore the name. The keyword is cleared in between so the row
        // is visible again.
        row.moreButton.performClick(); settle()
        tapText(topDialog(), "仅显示同名事件")
        assertEquals("e6006_a", tab.keyword.text.toString())
        tab.keyword.setText(""); settle()
        row.moreButton.performClick(); settle()
        tapText(topDialog(), "复制内容")
        assertEquals(tab.row("e6006_a")!!.jsonText, clipboard())
        row.moreButton.performClick(); settle()
        tapText(topDialog(), "过滤（不显示）同名事件")
        assertEquals(null, tab.row("e6006_a"))
        // Drops the name rule so it does not hide events in later tests.
        vm.removeIgnoredEvent(IgnoredEvent("EVENT_V3", "", "e6006_a")); settle()
    }

    @Test
    fun statisticsRankNamesOfTheCurrentApp() {
        val t = System.currentTimeMillis()
        openEvents("6007")
        // Three events with increasing times, two of them named e6007_a.
        for ((i, name) in listOf("e6007_b", "e6007_a", "e6007_a").withIndex()) {
            AppRouter.processor.processEvent(sdkEvent("6007", "6007-$i", name, t + i), EventStatus.DB_SAVED)
        }
        val page = openConsoleItem("6007", "事件统计")
        settle()
        // Two distinct names. The list ranks them by count, e6007_a with 2 before e6007_b with 1,
        // and totalLength sums that name's JSON string lengths.
        assertEquals("2类", consoleTip("事件统计"))
        val list = page.findViewById<RecyclerView>(R.id.list)
        val items = (list.adapter as EventStatAdapter).filteredItems
        assertEquals(listOf("e6007_a" to 2, "e6007_b" to 1), items.map { it.name to it.count })
        val size = vm.events.filter { it.eventName == "e6007_a" }.sumOf { it.json.toString().length.toLong() }
        assertEquals(size, items[0].totalLength)
        holder(list, 0).itemView.findViewById<View>(R.id.copy_btn).performClick()
        assertEquals("e6007_a", clipboard())
        backToConsole()
    }

    @Test
    fun bigEventsFollowThePersistedThreshold() {
        val t = System.currentTimeMillis()
        openEvents("6009")
        // An 11000-character blob puts the first event above the 10240 threshold restored at the
        // end; the small event stays below it.
        AppRouter.processor.processEvent(sdkEvent("6009", "6009-1", "e6009_big", t)
            .put("params", JSONObject().put("blob", "x".repeat(11000))), EventStatus.DB_SAVED)
        AppRouter.processor.processEvent(sdkEvent("6009", "6009-2", "e6009_small", t + 1), EventStatus.DB_SAVED)
        val page = openConsoleItem("6009", "大体积事件")
        settle()
        val adapter = page.findViewById<RecyclerView>(R.id.list).adapter as EventStatAdapter
        assertEquals(listOf("e6009_big"), adapter.filteredItems.map { it.name })

        page.findViewById<View>(R.id.min_size_message).performClick(); settle()
        // Lowering the threshold to 20 through the dialog stores it, and both events then qualify.
        topDialog().findViewById<EditText>(R.id.input).setText("20")
        topDialog().findViewById<View>(R.id.ok_btn).performClick(); settle()
        assertEquals(20L, LocalStore.getLong("big_event_size_filter_min", 0))
        assertEquals(setOf("e6009_big", "e6009_small"), adapter.filteredItems.map { it.name }.toSet())
        backToConsole()
        assertEquals("2类", consoleTip("大体积事件"))
        LocalStore.putLong("big_event_size_filter_min", 10240)
    }

    @Test
    fun filterPageListsRulesThatHideEventsAndSettingsSwitchThem() {
        val t = System.currentTimeMillis()
        val tab = openEvents("6008")
        AppRouter.processor.processEvent(sdkEvent("6008", "6008-1", "bav2b_page", t), EventStatus.DB_SAVED)
        AppRouter.processor.processEvent(sdkEvent("6008", "6008-2", "e6008_a", t + 1), EventStatus.DB_SAVED)
        // This rule carries a local id, so it hides only that one event.
        vm.addIgnoredEvent(IgnoredEvent("EVENT_V3", "6008-2", "e6008_a"))

        // the settings switch for page and click events
        val settings = openConsoleItem("6008", "DevTools设置")
        var label: View = findText(settings, "不显示全埋点事件")!!
        // Climbs until an ancestor holds a switch, which is that label's row.
        while (label.findViewById<View>(R.id.switch_btn) == null) label = label.parent as View
        val switch = label.findViewById<Switch>(R.id.switch_btn)
        // Clicked only when off, so the test does not depend on the stored state.
        if (!switch.isChecked) switch.performClick()
        settle()
        // The page event is hidden by the new rule and e6008_a by its id rule, so the tab is
        // empty. The rules are also saved in prefs under $ignored_events.
        assertEquals(emptyList<String>(), tab.rows().map { it.id })
        assertTrue(LocalStore.prefs!!.getStringSet("\$ignored_events", null)!!.any { it.contains("bav2b_click") })
        backToConsole()

        val page = openConsoleItem("6008", "事件过滤")
        settle()
        val list = page.findViewById<RecyclerView>(R.id.list)
        val adapter = list.adapter as IgnoredEventAdapter
        val titles = { (0 until adapter.itemCount).map { (holder(list, it) as IgnoredEventAdapter.IgnoredEventViewHolder).titleView.text.toString() } }
        assertTrue(titles().containsAll(listOf("bav2b_page", "bav2b_click", "e6008_a [id=008-2]")))
        // The console tip counts the ignore rules in the view model.
        assertEquals("${vm.ignoredEvents.value!!.size}条", consoleTip("事件过滤"))
        // The keyword narrows the rule list to titles that contain it.
        page.findViewById<EditText>(R.id.keyword).setText("e6008")
        assertEquals(listOf("e6008_a [id=008-2]"), titles())
        (holder(list, 0) as IgnoredEventAdapter.IgnoredEventViewHolder).removeButton.performClick()
        settle()
        assertEquals("已恢复事件：e6008_a", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<String>(), titles())
        assertEquals(listOf("6008-2"), tab.rows().map { it.id })
        page.findViewById<EditText>(R.id.keyword).setText("")
        backToConsole()

        val settingsAgain = openConsoleItem("6008", "DevTools设置")
        label = findText(settingsAgain, "不显示全埋点事件")!!
        while (label.findViewById<View>(R.id.switch_btn) == null) label = label.parent as View
        // Turning the switch off drops each bav2b rule, so both events show again.
        label.findViewById<Switch>(R.id.switch_btn).performClick()
        settle()
        assertFalse(vm.ignoredEvents.value!!.any { it.name.startsWith("bav2b") })
        assertEquals(setOf("6008-1", "6008-2"), tab.rows().map { it.id }.toSet())
        backToConsole()
    }
}
