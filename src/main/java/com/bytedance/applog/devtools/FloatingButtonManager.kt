/*
 * Adds a floating entry button and an event list view to the content frame of ActivityTracker's
 * activity, and keeps the list placed above or below the button. One shared manager holds both
 * views. show() attaches them when the floating button is enabled, and hide() removes them and
 * drops the references. Button moves and list height changes lead to updatePosition. Changes in
 * the filtered event log are handed to a StatsUpdater through the DelayedRunner held in throttle.
 * Saved x and y positions from LocalStore are applied after the button's first layout.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.lifecycle.Observer

class FloatingButtonManager {
    companion object {
        /**
         * Created lazily by getInstance; its init registers heightObserver on the filtered events
         * once per instance.
         */
        private var instance: FloatingButtonManager? = null

        @Synchronized
        fun getInstance(): FloatingButtonManager {
            if (instance == null) {
                instance = FloatingButtonManager()
            }
            return instance!!
        }

        fun show() {
            // Nothing is attached when the floating button is turned off or no activity is
            // tracked.
            if (!AppLogDevTools.isFloatingButtonVisible()) return
            val activity = ActivityTracker.activity
            if (activity == null) {
                return
            }
            getInstance().attach(activity)
            val buttonCallback = FloatButtonListener()
            // A new FloatButtonListener is set after every attach, because attach replaces
            // floatButton with a fresh view.
            getInstance().floatButton?.setViewListener(buttonCallback)
        }

        fun hide() {
            // hide() needs both a button and a tracked activity; the references are cleared only
            // after both views are removed from their parents.
            if (getInstance().floatButton == null) return
            val activity: Activity? = ActivityTracker.activity
            if (activity == null) {
                return
            }
            getInstance().detach()
            getInstance().floatButton = null
            getInstance().panelView = null
        }

        /**
         * Places the panel below the button while the button's bottom edge stays above the middle
         * of screenHeight, and above it otherwise; a null nv counts as 0. With screenHeight 2000
         * and a button height of 100, maxY is 900. At nv 1200 with a 400 high panel, the panel y
         * is 800; at nv 300, it is 400.
         */
        private fun updatePosition(instance: FloatingButtonManager, nv:Float?) {
            val newY = nv ?: 0f
            val buttonView = instance.floatButton
            buttonView?.let {
                val screenHeight = instance.screenHeight
                val maxY = screenHeight / 2 - buttonView.height
                if (newY > maxY) {
                    instance.panelView?.let {
                        it.y = newY - it.height
                    }
                } else {
                    instance.panelView?.let {
                        it.y = newY + buttonView.height
                    }
                }
            }
        }

    }

    private val throttle: DelayedRunner = DelayedRunner(200)
    internal var floatButton: FloatingEntryView? = null
    internal var panelView: EntryEventsView? = null
    private var screenHeight = 0

    internal val heightObserver: Observer<List<LogEntry>?> = object : Observer<List<LogEntry>?> {
        override fun onChanged(events: List<LogEntry>?) {
            // Each change hands a new StatsUpdater to the DelayedRunner instead of updating at
            // once.
            throttle.runDelayed(StatsUpdater(this@FloatingButtonManager))
        }
    }

    init {
        EventLogViewModel.getInstance().filteredEvents.observeForever(heightObserver)
    }

    @Synchronized
    fun attach(activity: Activity): FloatingButtonManager {
        // Removes views from an earlier attach, so repeated attach calls do not stack views.
        detach()

        val contentView =
            try {
                activity.window.decorView.findViewById<View>(android.R.id.content) as FrameLayout
            } catch (t: Throwable) {
                t.printStackTrace()
                null
            }
        // Without a FrameLayout content view, the earlier views are already detached and nothing
        // new is added.
        if (contentView == null) {
            return this
        }

        // update screen height
        screenHeight = activity.window.decorView.height
        contentView.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    screenHeight = activity.window.decorView.height
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // On API 16 and up the listener is removed after its first call; on older
                        // versions it stays and refreshes screenHeight on every layout.
                        contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                }

            }
        )

        panelView = EntryEventsView(activity.application).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, 0, 0)
            }
        }
        contentView.addView(panelView)

        val callback =object : ValueCallback<Float> {
            override fun onReceiveValue(nv: Float?) {
                updatePosition(this@FloatingButtonManager, nv)
            }
        }

        val toLeft = object : ValueCallback<Boolean> {
            override fun onReceiveValue(toLeft: Boolean?) {
                panelView?.let {
                    // Expects a non-null value, because the cast fails on null.
                    it.setAlign(toLeft as Boolean)
                }
            }
        }

        floatButton = FloatingEntryView(activity.application, callback, toLeft).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // Anchored at the bottom start corner, with a 20 px left margin and a 500 px
                // bottom margin, until a saved position is applied.
                gravity = Gravity.BOTTOM or Gravity.START
                (this as ViewGroup.MarginLayoutParams).setMargins(20, topMargin, rightMargin, 500)
            }
        }
        contentView.addView(floatButton)
        // When the list's height changes, its offset is recomputed from the button's current y.
        panelView!!.setOnHeightChangeListener(
            object :ValueCallback<Int> {
                override fun onReceiveValue(newHeight: Int?) {
                    floatButton?.let {
                        updatePosition(this@FloatingButtonManager, it.y)
                    }
                }
            }
        )
        floatButton?.viewTreeObserver?.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // set position
                    val x = LocalStore.prefs?.getFloat("float_btn_x", -1f) ?: -1f
                    if (x >= 0) {
                        floatButton?.let { it.x = x }
                        // Aligns the list by which half of the content view the saved x falls in;
                        // x 100 in a 1080 wide view passes true.
                        panelView?.let { it.setAlign(x < contentView.width / 2) }
                    }
                    val y = LocalStore.prefs?.getFloat("float_btn_y", -1f) ?: -1f
                    if (y >= 0) {
                        floatButton?.let { it.y = y }
                        updatePosition(this@FloatingButtonManager, y)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        floatButton?.let {
                            it.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        }
                    }
                }
            }
        )
        // Called directly once so the events already present trigger an update, not only later
        // changes.
        heightObserver.onChanged(
            EventLogViewModel.getInstance().filteredEvents.value
        )
        return this
    }

    /**
     * Only removes the views from their parents; the fields keep the views until hide() clears
     * them.
     */
    fun detach() {
        (floatButton?.parent as? ViewGroup)?.removeView(floatButton)
        (panelView?.parent as? ViewGroup)?.removeView(panelView)
    }

}
