/*
 * Copies identity values from an SDK JSON payload into that app's AppState LiveData and creates
 * the state if the app is new. Missing fields are posted as empty strings.
 */
package com.bytedance.applog.devtools

import org.json.JSONObject

class IdentityHolder {

    companion object {

        fun updateIdentity(json: JSONObject) {
            val appId = DevToolsUtils.getAppIdFromJson(json)
            val ssid = json.optString("ssid", "")
            AppState.getOrCreateApp(appId).ssidLive.postValue(ssid)
            AppState.getOrCreateApp(appId)
                .installIdLive.postValue(json.optString("installId", ""))
            AppState.getOrCreateApp(appId).uuidLive.postValue(json.optString("uuid", ""))
            AppState.getOrCreateApp(appId).uuidTypeLive.postValue(json.optString("uuidType", ""))
            val did = json.optString("did", "")
            AppState.getOrCreateApp(appId).didLive.postValue(did)
            val bdDid = json.optString("bdDid", "")
            AppState.getOrCreateApp(appId).bdDidLive.postValue(bdDid)
            // Headers are set only for the current app. currentAppId is updated through postValue,
            // so its value is the last id already delivered.
            if (appId == AppState.currentAppId.value) {
                DevToolsAnalytics.setHeader("from_app_ssid", ssid)
                DevToolsAnalytics.setHeader("from_app_did", did)
                DevToolsAnalytics.setHeader("from_app_bd_did", bdDid)
            }
        }

    }

}
