/*
 * Static entry points a host app calls to read and change dev-tools settings; @JvmStatic lets Java
 * call them without INSTANCE. Floating-button flags are kept in DevToolsConfig as 1 or 0 and
 * persisted through LocalStore, while the clear and tracking options live only in LocalStore.
 * Other setters feed RestClient and the name sets in DevToolsUtils, and the panel methods post a
 * task to the current activity's UI thread.
 */
package com.bytedance.applog.devtools

import android.util.Log
import org.json.JSONObject

/**
 * Public API that a host app calls.
 */
object AppLogDevTools {
    @JvmStatic
    fun isFloatingButtonEventVisible(): Boolean {
        // Any stored value other than 1 reads as false.
        return DevToolsConfig.floatingEventListVisible == 1
    }

    @JvmStatic
    fun isFloatingButtonVisible(): Boolean {
        return DevToolsConfig.floatingButtonVisible == 1
    }

    @JvmStatic
    fun isRemoveEventWhenClear(): Boolean {
        // Defaults to false when the key has never been written.
        return LocalStore.getBoolean("remove_event_when_clear", false)
    }

    @JvmStatic
    fun isRemoveLogWhenClear(): Boolean {
        return LocalStore.getBoolean("remove_log_when_clear", false)
    }

    @JvmStatic
    fun isTrackEnabled(): Boolean {
        // Tracking defaults to on when the key has never been written.
        return LocalStore.getBoolean("track_enabled", true)
    }

    @JvmStatic
    fun setCustomDomain(domain: String) {
        var domainValue = domain
        domainValue = domainValue.removeSuffix("/")
        if (!domainValue.startsWith("http://") && !domainValue.startsWith("https://")) {
            domainValue = "https://$domainValue"
        }
        RestClient.baseUrl = domainValue
    }

    @JvmStatic
    fun setFloatingButtonEventVisible(v: Boolean) {
        DevToolsConfig.floatingEventListVisible = (if (v) 1 else 0)
        LocalStore.putInt("floating_event_list_visible", DevToolsConfig.floatingEventListVisible)
        // Only refreshes a panel view that already exists.
        FloatingButtonManager.getInstance().panelView?.updateVisibility()
    }

    @JvmStatic
    fun setFloatingButtonVisible(v: Boolean) {
        DevToolsConfig.floatingButtonVisible = (if (v) 1 else 0)
        LocalStore.putInt("floating_button_visible", DevToolsConfig.floatingButtonVisible)
        if (v) {
            FloatingButtonManager.show()
        } else {
            FloatingButtonManager.hide()
        }
    }

    @JvmStatic
    fun setOpenApiAuthKey(appId: String, ak: String, sk: String) {
        // If any of the three strings is empty, nothing is stored and only a warning is logged.
        if (appId.length > 0 && ak.length > 0 && sk.length > 0) {
            RestClient.credentials.put(appId, Credentials(ak, sk))
        } else {
            Log.w("AppLogDevTools", "[setOpenApiAuthKey] param invalid")
        }
    }

    @JvmStatic
    fun setPresetEvents(events: Set<String>) {
        for (event in events) {
            // Names are stored uppercased, so "login" is added as "LOGIN"; this only adds and
            // never clears.
            DevToolsUtils.RESERVED_EVENT_NAMES.add(event.uppercase())
        }
    }

    @JvmStatic
    fun setPresetParams(params: Set<String>) {
        for (param in params) {
            // Keys are stored lowercased.
            DevToolsUtils.HIDDEN_PROPERTY_KEYS.add(param.lowercase())
        }
    }

    @JvmStatic
    fun setRemoveEventWhenClear(v: Boolean) {
        LocalStore.putBoolean("remove_event_when_clear", v)
    }

    @JvmStatic
    fun setRemoveLogWhenClear(v: Boolean) {
        LocalStore.putBoolean("remove_log_when_clear", v)
    }

    @JvmStatic
    fun setTrackEnabled(v: Boolean) {
        LocalStore.putBoolean("track_enabled", v)
    }

    @JvmStatic
    fun __isAppLogPluginAdded(): JSONObject? {
        return null
    }

    @JvmStatic
    fun closePanel() {
        // Nothing happens when no activity is current.
        ActivityTracker.currentActivity()?.runOnUiThread(ClosePanelTask)
    }

    @JvmStatic
    fun showPanel() {
        ActivityTracker.currentActivity()?.runOnUiThread(ShowPanelTask)
    }
}
