/*
 * EventBus subscription that marks an app's state as initialized when it receives an app id other
 * than "YOUR_APP_ID". Null is ignored, and a non-String value makes the cast throw.
 */
package com.bytedance.applog.devtools

import com.bytedance.applog.log.EventBus

object InitEndListener : EventBus.Subscription {

    override fun sub(value: Any?) {
        if (value == null) {
            return
        }
        if (value != "YOUR_APP_ID") {
            val sdkAppId = value as String
            val appState = AppState.getOrCreateApp(sdkAppId)
            appState.statusLive.postValue("已初始化")
        }
    }
}
