/*
 * Drives JsonViewer under Robolectric, both inside the console dialog opened through
 * openConsoleItem and as a standalone view. shownLines walks the view tree depth first and
 * collects the text of visible TextViews, so each assertion compares exactly what a user reads,
 * top to bottom. line picks the first shown view carrying a text, so a click lands on the visible
 * node and not on a hidden one with the same label.
 */
package com.bytedance.applog.devtools

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.devtools.jsonviewer.JsonViewer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The JSON tree, as the console's "查看公参" dialog shows it, and its rules. */
@RunWith(RobolectricTestRunner::class)
class JsonViewerTest {
    /** The lines a user sees, in order. */
    private fun shownLines(view: View): List<String> = when {
        // A hidden view prunes its whole subtree, so the children of a folded node drop out of the
        // list even if their own visibility is still VISIBLE.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownLines(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun line(viewer: ViewGroup, text: String): View {
        val found = ArrayList<View>()
        viewer.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // first throws when no shown view matches, so a missing line fails at the click rather
        // than at a later assertion.
        return found.first { it.isShown }
    }

    @Test
    fun customParamsDialogShowsNestedKeysThatFoldAndUnfold() {
        val (_, sdk) = TestSupport.hostWithApp("9101")
        sdk.setHeaderInfo("user", JSONObject().put("level", JSONObject().put("vip", true)))
        AppState.setCurrentAppId("9101")
        // The dialog reads the current app, so this waits until currentAppId holds 9101 before the
        // item is opened.
        waitFor("9101 current") { AppState.currentAppId.value == "9101" }
        val item = openConsoleItem("查看公参")
        item.performClick()
        val dialog = DevToolsDialog.dialogStack.last().dialog
        val viewer = dialog.view.findViewById<JsonViewer>(R.id.json_content)
        // Folded, the root shows its single key as the key, an ellipsis and the child count, 1
        // here; level and vip stay hidden.
        assertEquals(listOf("{", "\"user\": {…} 1", "}"), shownLines(viewer))

        line(viewer, "\"user\"").performClick()
        assertEquals(listOf("{", "\"user\": {", "\"level\": {…} 1", "}", "}"), shownLines(viewer))
        line(viewer, "\"user\"").performClick()
        assertEquals(listOf("{", "\"user\": {…} 1", "}"), shownLines(viewer))

        // The dialog's expand / collapse button opens every node, then folds all but the root.
        val button = dialog.view.findViewById<View>(R.id.expand_collapse_btn)
        button.performClick()
        assertTrue(viewer.isExpanded)
        assertTrue(shownLines(viewer).contains("\"vip\": true"))
        button.performClick()
        assertFalse(viewer.isExpanded)
        assertEquals(listOf("{", "\"user\": {…} 1", "}"), shownLines(viewer))
        dialog.view.findViewById<View>(R.id.close_btn).performClick()
        // Two seconds of looper time let the dismiss animation finish before holder.shown is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(dialog.holder.shown)
    }

    @Test
    fun valuesArraysAndEventParamsRender() {
        val viewer = JsonViewer(RuntimeEnvironment.getApplication(), null)
        val event = JSONObject().put("event", "e9102").put("params", "{\"tags\":[\"a\",null,2]}")
        viewer.setEventJson(event)
        // Params kept as text show as a tree; the viewer still hands back the event as given.
        assertSame(event, viewer.originJson)
        viewer.expandAll()
        assertEquals(
            listOf("{", "\"event\": \"e9102\"", "\"params\": {", "\"tags\": [", "\"a\"", "null", "2", "]", "}", "}"),
            shownLines(viewer)
        )
        // Setting new JSON drops the expanded state, yet the root array still lists its single
        // item.
        viewer.setJson(JSONArray().put(1))
        assertFalse(viewer.isExpanded)
        assertEquals(listOf("[", "1", "]"), shownLines(viewer))
    }
}
