@file:JvmName("AppLogDevTools")

package com.bytedance.applog.devtools

import android.util.Log
import org.json.JSONObject

fun isFloatingButtonEventVisible(): Boolean {
    return FloatingSettings.eventVisible == 1
}

fun isFloatingButtonVisible(): Boolean {
    return FloatingSettings.buttonVisible == 1
}

fun isRemoveEventWhenClear(): Boolean {
    return LocalStore.getBoolean("remove_event_when_clear", false)
}

fun isRemoveLogWhenClear(): Boolean {
    return LocalStore.getBoolean("remove_log_when_clear", false)
}

fun isTrackEnabled(): Boolean {
    return LocalStore.getBoolean("track_enabled", true)
}

fun setCustomDomain(domain: String) {
    var domainValue = domain
    domainValue = domainValue.removeSuffix("/")
    if (!domainValue.startsWith("http://") && !domainValue.startsWith("https://")) {
        domainValue = "https://$domainValue"
    }
    RestClient.baseUrl = domainValue
}

fun setFloatingButtonEventVisible(v: Boolean) {
    // Stored as 1 or 0 so the visibility checks above compare against 1; the same value is
    // persisted and then applied to any open event list.
    FloatingSettings.eventVisible = (if (v) 1 else 0)
    LocalStore.putInt("floating_event_list_visible", FloatingSettings.eventVisible)
    FloatingButtonManager.getInstance().eventList?.updateVisibility()
}

fun setFloatingButtonVisible(v: Boolean) {
    FloatingSettings.buttonVisible = (if (v) 1 else 0)
    LocalStore.putInt("floating_button_visible", FloatingSettings.buttonVisible)
    if (v) {
        FloatingButtonManager.show()
    } else {
        FloatingButtonManager.hide()
    }
}

fun setOpenApiAuthKey(appId: String, ak: String, sk: String) {
    // All three values must be non-empty; otherwise nothing is stored and only a warning is
    // logged. A later call for the same appId replaces the earlier credentials.
    if (appId.length > 0 && ak.length > 0 && sk.length > 0) {
        RestClient.credentials.put(appId, Credentials(ak, sk))
    } else {
        Log.w("AppLogDevTools", "[setOpenApiAuthKey] param invalid")
    }
}

fun setPresetEvents(events: Set<String>) {
    for (event in events) {
        // Names are upper-cased before being added, so matching against this set is
        // case-insensitive only if lookups upper-case too.
        DevToolsUtils.RESERVED_EVENT_NAMES.add(event.uppercase())
    }
}

fun setPresetParams(params: Set<String>) {
    for (param in params) {
        // Keys are lower-cased before being added, mirroring the upper-casing used for event
        // names.
        DevToolsUtils.HIDDEN_PROPERTY_KEYS.add(param.lowercase())
    }
}

fun setRemoveEventWhenClear(v: Boolean) {
    LocalStore.putBoolean("remove_event_when_clear", v)
}

fun setRemoveLogWhenClear(v: Boolean) {
    LocalStore.putBoolean("remove_log_when_clear", v)
}

fun setTrackEnabled(v: Boolean) {
    LocalStore.putBoolean("track_enabled", v)
}

fun __isAppLogPluginAdded(): JSONObject? {
    return null
}

fun closePanel() {
    // Does nothing when no activity is current; the panel is touched only on that activity's UI
    // thread.
    ActivityLifecycleTracker.currentActivity()?.runOnUiThread(ClosePanelTask)
}

fun showPanel() {
    ActivityLifecycleTracker.currentActivity()?.runOnUiThread(ShowPanelTask)
}
