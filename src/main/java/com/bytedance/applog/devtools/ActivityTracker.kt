/*
 * Tracks the host app's foreground Activity through Application lifecycle callbacks and exposes
 * it, with keyboard and soft-input flags, through static companion fields. Creation loads DevTools
 * settings from LocalStore. Start attaches a layout listener that recomputes keyboardVisible.
 * Resume records the activity and hooks orientation listening, the floating button and
 * DevToolsDialog to it, and pause undoes those hooks. Activities whose class lives in the devtools
 * package are not made current by these callbacks, so the tool's own screens leave the host
 * activity in place, and static readers see the tracker most recently constructed.
 */
package com.bytedance.applog.devtools

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.graphics.Rect
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    companion object {
        @JvmField
        var instance: ActivityTracker? = null

        @JvmField
        var keyboardVisible = false

        @JvmField
        var softInputResize = false

        /**
         * Returns the current Activity reference
         */
        val activity: Activity?
            get() = instance?.currentActivity

        /**
         * Null when no tracker exists or the tracker has no current activity.
         */
        fun currentActivity(): Activity? = activity
    }

    private var orientationListener: OrientationListener? = null

    /**
     * Runs the keyboard check through a DelayedRunner built with 200, shared by every activity the
     * listener is attached to.
     */
    private val layoutDebouncer = DelayedRunner(200)

    /**
     * One listener instance is attached to every started activity, including devtools ones, and it
     * reads ActivityTracker.activity rather than the window it fired for.
     */
    private val globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        if (DevToolsDialog.checkOpenCount() == 0) {
            return@OnGlobalLayoutListener
        }
        layoutDebouncer.runDelayed {
            val activity = ActivityTracker.activity
            if (activity != null) {
                val r = Rect()
                activity.window
                    .decorView.rootView
                    .getWindowVisibleDisplayFrame(r)
                // The keyboard counts as shown when the visible frame ends more than 30px above the root view's bottom
                keyboardVisible =
                    activity.window.decorView.rootView.height - r.bottom > 30f
            }
        }
    }

    private var currentActivity: Activity? = null

    init {
        instance = this
    }

    fun isDevToolsActivity(activity: Activity): Boolean {
        // Matches by class-name prefix, so any class in the devtools package or its subpackages
        // counts.
        return activity.javaClass.name.startsWith("com.bytedance.applog.devtools")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Settings are loaded only while no activity is current, which covers the first launch and
        // the state after the current activity is destroyed.
        if (currentActivity != null) {
            return
        }
        val store: LocalStore = LocalStore
        store.init(activity.applicationContext)
        DevToolsConfig.floatingButtonVisible =
            store.getInt("floating_button_visible", 1)
        // A value other than -1 is kept as is, so a setting already made in this process wins over
        // the stored one.
        if (DevToolsConfig.floatingEventListVisible == -1) {
            DevToolsConfig.floatingEventListVisible =
                store.getInt("floating_event_list_visible", -1)
        }
        DevToolsConfig.floatingEventListSize = store.getInt("floating_event_list_size", 10)
        DevToolsConfig.cacheEventMaxNum =
            store.getInt(
                "cache_event_max_num",
                2000
            )
    }

    override fun onActivityStarted(activity: Activity) {
        // Added on every start and removed in onActivityStopped, so only started activities feed
        // the keyboard check.
        activity.window
            .decorView
            .viewTreeObserver
            .addOnGlobalLayoutListener(globalLayoutListener)
        if (isDevToolsActivity(activity)) {
            return
        }
        updateCurrentActivity(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        if (isDevToolsActivity(activity)) {
            return
        }
        updateCurrentActivity(activity)
        // A fresh listener is made on each resume, and onActivityPaused disables and drops it.
        orientationListener = OrientationListener(activity)
        orientationListener?.enable()
        if (AppLogDevTools.isFloatingButtonVisible()) {
            FloatingButtonManager.show()
        }
        DevToolsDialog.setActivityReference(activity)
        val decorView: FrameLayout = activity.window.decorView as FrameLayout
        DevToolsDialog.setRootView(decorView)
    }

    fun updateCurrentActivity(activity: Activity) {
        currentActivity = activity
        // The mask keeps only the adjust bits, so SOFT_INPUT_ADJUST_NOTHING combined with a state
        // flag still yields true.
        val isSoftInputResizeMode = activity.window.attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        softInputResize = isSoftInputResizeMode
    }

    override fun onActivityPaused(activity: Activity) {
        if (isDevToolsActivity(activity)) {
            return
        }
        if (orientationListener != null) {
            orientationListener?.disable()
            orientationListener = null
        }
        if (AppLogDevTools.isFloatingButtonVisible()) {
            FloatingButtonManager.hide()
        }
        // Passes the paused activity, pairing with setActivityReference in onActivityResumed.
        DevToolsDialog.clearActivityReference(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        // Removal runs only on API 16 and above; below that the listener stays attached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            activity.window
                .decorView
                .viewTreeObserver
                .removeOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Identity check: destroying any other activity, such as a devtools screen, leaves the
        // current one in place.
        if (currentActivity === activity) {
            currentActivity = null
            softInputResize = false
        }
    }

}
