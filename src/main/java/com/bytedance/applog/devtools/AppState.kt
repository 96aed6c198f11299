/*
 * Holds the observable per-app state of the SDK instances seen by the devtools, keyed by app id,
 * together with which app is currently selected. register and getOrCreateApp add entries, and the
 * first app added becomes current. setCurrentAppId pushes the selected id into the network log,
 * event log and channel stores so they filter to that app.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import org.json.JSONArray
import org.json.JSONObject

class AppState {

    /**
     * All three methods synchronize on this companion object, so changes to apps are serialized;
     * the LiveData updates use postValue and reach observers later.
     */
    companion object AppStateRegistry {

        var currentAppId = MutableLiveData<String>()
        var appIdsLive = MutableLiveData<List<String>>()

        private var apps = mutableMapOf<String, AppState>()

        @Synchronized
        fun register(id: String, channel: String) {
            var firstApp = false
            // An entry stored under "--" is handed over to the first id registered, and that id
            // becomes current only if "--" was the current id.
            if (apps.containsKey("--")) {
                apps[id] = apps["--"]!!
                apps.remove("--")
                firstApp = currentAppId.value == "--"
            } else if (!apps.containsKey(id)) {
                firstApp = apps.isEmpty()
                apps[id] = AppState()
            }
            appIdsLive.postValue(apps.keys.toList())
            val appState = apps[id]!!
            appState.appIdLive.postValue(id)
            appState.channelLive.postValue(channel)
            if (firstApp) setCurrentAppId(id)
        }

        @Synchronized
        fun setCurrentAppId(id: String) {
            currentAppId.postValue(id)
            NetworkLogStore.getInstance().apply {
                appIdFilter = id
                refreshList()
            }
            EventLogViewModel.getInstance().apply {
                appIdFilter = id
                refreshFilteredEvents()
            }
            ChannelManager.getInstance().apply {
                this.appId = id
                refresh()
            }
        }

        /**
         * The app created into an empty map becomes current; later apps are only added.
         */
        @Synchronized
        fun getOrCreateApp(appId: String): AppState {
            if (!apps.containsKey(appId)) {
                if (apps.isEmpty()) {
                    apps[appId] = AppState()
                    setCurrentAppId(appId)
                } else {
                    apps[appId] = AppState()
                }
            }
            return apps[appId]!!
        }
    }

    val appIdLive = MutableLiveData<String>()

    val channelLive = MutableLiveData<String>()

    val ssidLive = MutableLiveData<String>()

    val uuidLive = MutableLiveData<String>()

    val uuidTypeLive = MutableLiveData<String>()

    val didLive = MutableLiveData<String>()

    val bdDidLive = MutableLiveData<String>()

    val installIdLive = MutableLiveData<String>()

    /**
     * Starts with a "not initialized" status, posted so that it is delivered on the main thread.
     */
    val statusLive = MutableLiveData<String>().apply { postValue("未初始化") }

    val customParamsLive = MutableLiveData<JSONObject>()

    val userInfoLive = MutableLiveData<JSONObject>()

    var extraJson = JSONObject()

    var configLive = MutableLiveData<JSONObject?>()

    var abConfigLive = MutableLiveData<JSONObject?>()

    var eventNamesLive = MutableLiveData<JSONArray?>()

    var headerLive = MutableLiveData<JSONArray?>()

    val eventMetaLive = MutableLiveData<JSONArray?>()

    val debugInfoLive = MutableLiveData<JSONObject?>()

}
