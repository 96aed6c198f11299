/*
 * Shows a four-step status check for whichever app AppState marks current, and rebinds when that
 * id changes. bindApp resets the rows and the error flag, then attaches a StatusObserver, a
 * StatusInfoObserver and a ModuleStatusObserver to that app's status, user-info and config
 * LiveData. unbindApp removes those three observers, plus any of the four public observer fields
 * that are set, from their stores. The last step merges module rows, filled by updateModuleStatus,
 * with event rows passed to showModuleStatus, so either source can redraw it without losing the
 * other. localError drives the nav button's error badge.
 */
package com.bytedance.applog.devtools.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.AppState
import com.bytedance.applog.devtools.Condition
import com.bytedance.applog.devtools.EventLogViewModel
import com.bytedance.applog.devtools.NetworkLogStore
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.StatusInfoObserver
import com.bytedance.applog.devtools.StatusObserver
import com.bytedance.applog.devtools.ModuleStatusObserver
import com.bytedance.applog.devtools.ui.component.NavItemView
import com.bytedance.applog.devtools.ui.component.StatusItemView
import org.json.JSONObject

/**
 * Status tab: four check steps (basic info, version, interfaces, modules) for the current app.
 * Switching the app removes the previous app's observers and registers new ones.
 */
class StatusFragment(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val basicInfoView: StatusItemView
    val checkVersionView: StatusItemView
    val checkRemoteView: StatusItemView
    val checkModuleView: StatusItemView

    /**
     * Read by updateNavBadge and reset to false on each rebind, so a newly bound app starts
     * without the badge.
     */
    var localError = false
    private var navBtn: NavItemView? = null

    /**
     * When non-null, unbindApp detaches each of these from the network log store or the
     * EventLogViewModel option list it was matched to there.
     */
    var moduleObserver: Observer<List<Condition>>? = null
    var receiveObserver: Observer<List<String>>? = null
    var saveObserver: Observer<List<String>>? = null
    var uploadObserver: Observer<List<String>>? = null

    private var appId: String? = null
    private var statusObserver: StatusObserver? = null
    private var infoObserver: StatusInfoObserver? = null
    private var configObserver: ModuleStatusObserver? = null

    // Module rows from the configs and the event rows are shown together in the last step.
    private val moduleRows = LinkedHashMap<String, String>()
    /**
     * Kept apart from moduleRows so updateModuleStatus can redraw the last step with the latest
     * event rows.
     */
    private var eventRows: Map<String, String> = emptyMap()

    init {
        inflate(context, R.layout.applog_devtools_fragment_status, this)
        basicInfoView = findViewById(R.id.status_basic_info)
        checkVersionView = findViewById(R.id.status_check_version)
        checkRemoteView = findViewById(R.id.status_check_remote)
        checkModuleView = findViewById(R.id.status_check_module)
        // observeForever has no lifecycle owner, so this subscription is not removed with the
        // view; null ids are ignored, which leaves the last app bound.
        AppState.currentAppId.observeForever { id -> if (id != null) bindApp(id) }
    }

    /**
     * A repeated post of the same id returns here, so observers are not added twice and rows are
     * not wiped.
     */
    private fun bindApp(id: String) {
        if (id == appId) return
        unbindApp()
        appId = id
        localError = false
        moduleRows.clear()
        eventRows = emptyMap()
        // The steps are cleared, so none shows the previous app's rows until this app's arrive.
        for (step in listOf(basicInfoView, checkVersionView, checkRemoteView, checkModuleView)) {
            step.showChecking(emptyMap())
        }
        val app = AppState.getOrCreateApp(id)
        // optBoolean gives false when the key is missing, so the full auto-track row then shows
        // 已关闭.
        val fullPointEnabled = app.extraJson.optBoolean("全埋点")
        // Each observer is kept in a field so unbindApp can remove exactly that instance.
        statusObserver = StatusObserver(this, id).also { app.statusLive.observeForever(it) }
        infoObserver = StatusInfoObserver(this, fullPointEnabled, id).also { app.userInfoLive.observeForever(it) }
        configObserver = ModuleStatusObserver(this, id, fullPointEnabled).also { app.configLive.observeForever(it) }
        updateNavBadge()
    }

    private fun unbindApp() {
        // Returns at once when no app has been bound yet, as on the first bind.
        val app = AppState.getOrCreateApp(appId ?: return)
        statusObserver?.let { app.statusLive.removeObserver(it) }
        infoObserver?.let { app.userInfoLive.removeObserver(it) }
        configObserver?.let { app.configLive.removeObserver(it) }
        moduleObserver?.let { NetworkLogStore.getInstance().networksData.removeObserver(it) }
        receiveObserver?.let { EventLogViewModel.getInstance().typeOptions.removeObserver(it) }
        saveObserver?.let { EventLogViewModel.getInstance().nameOptions.removeObserver(it) }
        uploadObserver?.let { EventLogViewModel.getInstance().idOptions.removeObserver(it) }
    }

    /**
     * Refreshes the badge at once, so a button attached after localError was set still shows it.
     */
    fun setNavBtn(navBtn: NavItemView) {
        this.navBtn = navBtn
        updateNavBadge()
    }

    fun updateNavBadge() {
        navBtn?.setErrorBadgeVisible(localError)
    }

    /**
     * Shows the event rows after the module rows in the last step.
     */
    fun showModuleStatus(rows: Map<String, String>) {
        eventRows = rows
        // Map plus keeps insertion order and lets a right-hand key override a left-hand one in
        // place, e.g. {全埋点: a} + {x: b} lists 全埋点 first, then x.
        checkModuleView.showStatus(moduleRows + eventRows)
        updateNavBadge()
    }

    companion object {
        /**
         * Fills the module rows: full auto-track, then each on/off switch of the init config, where
         * the same key in the server settings overrides the local value.
         */
        fun updateModuleStatus(
            fragment: StatusFragment,
            appId: String,
            fullPointEnabled: Boolean,
            sdkInfo: JSONObject,
            remoteConfig: JSONObject
        ) {
            // A result for an app that is no longer bound is dropped, so a late config cannot fill
            // the new app's step.
            if (appId != fragment.appId) return
            fragment.moduleRows.clear()
            fragment.moduleRows["全埋点"] = if (fullPointEnabled) "S:已开启" else "已关闭"
            for (key in sdkInfo.keys()) {
                // Only boolean values become rows. A remote value replaces the local one only when
                // it is itself a boolean: local true with remote false shows 已关闭, while local true
                // with remote "0" stays enabled.
                val local = sdkInfo.opt(key) as? Boolean ?: continue
                val enabled = remoteConfig.opt(key) as? Boolean ?: local
                fragment.moduleRows[key] = if (enabled) "S:已开启" else "已关闭"
            }
            // Passing the current event rows redraws the step and refreshes the badge without
            // changing those rows.
            fragment.showModuleStatus(fragment.eventRows)
        }
    }
}
