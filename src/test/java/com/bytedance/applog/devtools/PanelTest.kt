/*
 * Exercises the floating button and the DevTools panel dialog through touches, clicks, key events
 * and the host activity's lifecycle under Robolectric. settle advances the main looper by 100 ms
 * on each poll of waitFor, so throttled saves, animations and layout move on while the condition
 * is rechecked. openPanel shows the panel, waits for its holder to report shown and pops back to
 * the root page; closePanel waits for the opposite. The panel is reached through a weak reference,
 * so panelDialog may return null. Tests put preferences and button visibility back so later tests
 * start on the status tab with a visible button.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.bytedance.applog.devtools.ui.component.NavItemView
import com.bytedance.applog.log.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The floating button and the panel, as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    /** Lets delayed work (throttles, animations, layout) run, as time passing would. */
    private fun settle(what: String, cond: () -> Boolean) = waitFor(what) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        cond()
    }

    private fun textView(root: View, text: String): View? {
        val found = ArrayList<View>()
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        // Returns null rather than throwing when no shown view matches, so settle conditions can
        // keep polling.
        return found.firstOrNull { it.isShown }
    }

    /**
     * Events go through dispatchTouchEvent, so the button's own touch handling decides between a
     * drag and a tap.
     */
    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    private fun panelDialog() = DevToolsPanel.instance?.dialogWeakRef?.get()

    private fun openPanel(): DevToolsDialog {
        AppLogDevTools.showPanel()
        settle("panel shown") { panelDialog()?.holder?.shown == true }
        // pop(null) runs until one page remains, so each test starts at the panel root whatever
        // pages an earlier test left.
        while (PageStack.hasMultiplePages()) PageStack.pop(null)
        return panelDialog()!!
    }

    private fun closePanel() {
        AppLogDevTools.closePanel()
        settle("panel closed") { panelDialog()?.holder?.shown != true }
    }

    @Test
    fun floatingButtonCountsDragsOpensThePanelAndHides() {
        val (_, sdk) = TestSupport.hostWithApp("4011")
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        val content = host.get().findViewById<ViewGroup>(android.R.id.content)
        val manager = FloatingButtonManager.getInstance()
        try {
            AppLogDevTools.setFloatingButtonEventVisible(true)
            // The setter stores 1 under floating_event_list_visible and shows the event list at
            // once.
            assertEquals(1, LocalStore.getInt("floating_event_list_visible", -1))
            assertEquals(View.VISIBLE, manager.panelView!!.visibility)
            sdk.onEventV3("float_4011", null)
            settle("counted and listed") {
                val count = manager.floatButton?.findViewById<TextView>(R.id.event_count)?.text?.toString()
                // The counter must show the number of events EventLogViewModel holds, and the list
                // must show the new event.
                count == EventLogViewModel.getInstance().events.size.toString()
                        && textView(manager.panelView!!, "float_4011") != null
            }

            val button = manager.floatButton!!
            settle("laid out") { button.width > 0 }
            touch(button, MotionEvent.ACTION_DOWN, 10f, 10f)
            // A drag of 50 px right and 150 px up; after the drop, the saved float_btn_y must
            // equal the button's y.
            touch(button, MotionEvent.ACTION_MOVE, 60f, 10f - 150f)
            Thread.sleep(200)
            touch(button, MotionEvent.ACTION_UP, 60f, 10f - 150f)
            settle("position saved") { LocalStore.prefs!!.getFloat("float_btn_y", -1f) == button.y }
            val (x, y) = button.x to button.y

            // Pausing the host detaches the button; on resume a button is attached to the content
            // view again at the saved position.
            host.pause()
            assertNull(button.parent)
            host.resume()
            val again = manager.floatButton!!
            settle("position restored") { again.parent === content && again.x == x && again.y == y }

            closePanel()
            // Down and up at the same point count as a tap, which opens the panel.
            touch(again, MotionEvent.ACTION_DOWN, 10f, 10f)
            touch(again, MotionEvent.ACTION_UP, 10f, 10f)
            settle("tap opens the panel") { panelDialog()?.holder?.shown == true }
            closePanel()

            // Hiding detaches the button at once, and after a pause and resume no button is
            // created.
            AppLogDevTools.setFloatingButtonVisible(false)
            assertNull(again.parent)
            host.pause().resume()
            assertNull(manager.floatButton)
        } finally {
            AppLogDevTools.setFloatingButtonEventVisible(false)
            AppLogDevTools.setFloatingButtonVisible(true)
        }
        // After the finally block restores visibility, the manager again has a button with a
        // parent.
        assertNotNull(manager.floatButton!!.parent)
    }

    @Test
    fun panelShownAndClosedWhileTheHostIsPausedOpensAgainOnResume() {
        TestSupport.hostWithApp("4014")
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        openPanel()
        closePanel()
        host.pause()
        // Show and close while paused, then a second of looper time; after resume the panel must
        // still open and close normally.
        AppLogDevTools.showPanel()
        AppLogDevTools.closePanel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.resume()
        openPanel()
        closePanel()
    }

    @Test
    fun panelSwitchesAppsTabsAndPagesAndClosesOnlyThroughItsButtons() {
        val (activity, _) = TestSupport.hostWithApp("4012")
        // A second SDK instance, with auto start off, registers app 4013 beside 4012.
        AppLog.newInstance().init(activity, InitConfig("4013", "test").apply { setAutoStart(false) })
        waitFor("4013 registered") { AppState.appIdsLive.value!!.contains("4013") }
        val dialog = openPanel()
        val root = dialog.view

        // The app-id switcher lists every registered app; picking one refilters the lists.
        root.findViewById<View>(R.id.app_id_btn).performClick()
        // The app switcher is a PopupWindow, read through Robolectric's latest popup.
        val menu = shadowOf(activity.application).latestPopupWindow.contentView
        textView(menu, "4012")!!
        textView(menu, "4013")!!.performClick()
        settle("switched") { AppState.currentAppId.value == "4013" }
        assertEquals("4013", root.findViewById<TextView>(R.id.app_id_text).text.toString())
        // Picking an app pushes its id into the event, network and log filters alike.
        assertEquals("4013", EventLogViewModel.getInstance().appIdFilter)
        assertEquals("4013", NetworkLogStore.getInstance().appIdFilter)
        assertEquals("4013", ChannelManager.getInstance().appId)
        // Only the current app's event metadata is observed.
        assertEquals(listOf("4013"), AppState.appIdsLive.value!!.filter { AppState.getOrCreateApp(it).eventMetaLive.hasObservers() })

        // Tabs: the tapped one shows and is remembered, and the two tabs swap their icons.
        val status = root.findViewById<NavItemView>(R.id.nav_status)
        val console = root.findViewById<NavItemView>(R.id.nav_console)
        // Drawables are compared by constantState, because two loads of the same icon are distinct
        // objects.
        assertNotEquals(console.selectedIcon!!.constantState, console.unselectedIcon!!.constantState)
        assertTrue(status.icon.drawable === status.selectedIcon && console.icon.drawable === console.unselectedIcon)
        console.performClick()
        assertTrue(status.icon.drawable === status.unselectedIcon && console.icon.drawable === console.selectedIcon)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.consoleFragment).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.statusFragment).visibility)
        // The chosen tab is saved under nav_btn; the last line sets it back to status for later
        // tests.
        assertEquals("console", LocalStore.getString("nav_btn", ""))

        // A console item pushes a page with its title and back; back pops it, then closes.
        settle("console items") { textView(root, "DevTools设置") != null }
        var item = textView(root, "DevTools设置")!!
        // The title text is not clickable itself, so the climb goes up to the clickable cell that
        // owns the listener.
        while (!item.isClickable) item = item.parent as View
        item.performClick()
        settle("page pushed") { PageStack.hasMultiplePages() }
        assertEquals("DevTools设置", root.findViewById<TextView>(R.id.nav_title).text.toString())
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.nav_back).visibility)
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        val boxRoot = root.findViewById<View>(R.id.box_root)
        // Back on box_root first pops the pushed page; with one page left, the later back closes
        // the panel.
        assertTrue(boxRoot.dispatchKeyEvent(back))
        settle("page popped") { !PageStack.hasMultiplePages() }
        assertEquals(View.GONE, root.findViewById<View>(R.id.nav_back).visibility)

        // A tap outside the panel leaves it open; an outside tap on a cancelable dialog closes it.
        boxRoot.performClick()
        assertTrue(dialog.holder.shown)
        // A dialog from the factory is cancelable, so the same outside tap on its box_root closes
        // it.
        val confirm = DevToolsDialog.factory.showDialog("t", "c")!!
        settle("confirm shown") { confirm.holder.shown }
        confirm.view.findViewById<View>(R.id.box_root).performClick()
        settle("confirm closed") { confirm.view.parent == null }
        assertTrue(dialog.holder.shown)

        assertTrue(boxRoot.dispatchKeyEvent(back))
        settle("back closes") { !dialog.holder.shown && root.parent == null }
        openPanel()
        val tracked = CopyOnWriteArrayList<Any>()
        // The listener is set up before the close button is clicked, so the devtools_close event
        // is caught.
        EventBus.global.get().listen("applog_event_receive") {
            if ((it as JSONObject).optString("event") == "devtools_close") tracked.add(it)
        }
        root.findViewById<View>(R.id.close_btn).performClick()
        settle("close button closes and tracks") { !dialog.holder.shown && tracked.isNotEmpty() }
        // After closing, the panel root is no longer attached to a window.
        assertFalse(root.isAttachedToWindow)
        LocalStore.putString("nav_btn", "status")
    }
}
