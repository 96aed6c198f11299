/*
 * Runs a separate AppLog instance that reports how the devtools panel itself is used. initialize
 * configures and inits it once, with auto start off, and start() launches it. trackEvent and
 * setHeader return early when AppLogDevTools tracking is off. Headers set before init wait in a
 * map and are applied right after init succeeds. After init, an observer on the current app id
 * copies that app's id, channel, ssid and device ids into this instance's headers.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.util.Log
import androidx.lifecycle.Observer
import com.bytedance.applog.AppLog
import com.bytedance.applog.AppLogManager
import com.bytedance.applog.IAppLogInstance
import com.bytedance.applog.InitConfig
import org.json.JSONObject

internal object DevToolsAnalytics {
    /**
     * Becomes true only after init returns without throwing. It decides whether setHeader queues a
     * value or applies it directly.
     */
    private var initialized = false
    val isInitialized get() = initialized
    /**
     * Lazy, so the instance is created on first access. trackEvent, setHeader and
     * getAppLogInstance can trigger this before initialize runs.
     */
    private val appLogInstance = lazy {
        AppLog.newInstance()
    }
    /**
     * Headers set before init. A later set of the same key overwrites the earlier value, and a
     * null value is kept as an entry and passed on as is.
     */
    private val pendingHeaders = lazy {
        mutableMapOf<String, String?>()
    }

    fun getAppLogInstance(): IAppLogInstance {
        return appLogInstance.value
    }

    /**
     * Starts the devtools' own instance, which is built with auto start off.
     */
    fun start() {
        appLogInstance.value.start()
    }

    /**
     * Synchronized so two threads can't both pass the existing-instance check and configure the
     * instance twice.
     */
    @Synchronized
    fun initialize(context: Context) {
        val instance = AppLogManager.getInstance("YOUR_APP_ID")
        if (instance != null) return // 已经初始化，避免重复初始化
        val config = InitConfig("YOUR_APP_ID", "debug").apply {
            setAppName("devtools-panel")
            setAutoTrackEnabled(false) // 关闭自动埋点
            setAbEnable(false) // 不需要动态请求和管理ab
            setAutoTrackFragmentEnabled(false)
            setLogEnable(true)
            setMonitorEnabled(false)
            setAutoStart(false)
            setHandleLifeCycle(true)
        }

        // 设置不需要加密压缩
        appLogInstance.value.setEncryptAndCompress(false)
        // This goes through setHeader, so it is queued now and applied after init. If tracking is
        // off it is dropped.
        setHeader("devtools_version", "3.3.5")
        try {
            // If init throws, initialized stays false and the method returns. The resume call and
            // the header observer are then skipped, and queued headers remain unapplied.
            appLogInstance.value.init(context, config)
            initialized = true
            // Replays the headers queued while uninitialized, now that the instance can take them
            // directly.
            pendingHeaders.value.entries.forEach {
                appLogInstance.value.setHeaderInfo(it.key, it.value)
            }
            Log.d("AppLogDevTools", "DevTools tracker init completed.")
        } catch (e: Throwable) {
            return
        }
        //  APPLog onResume事件
        ActivityTracker.currentActivity()?.let {
            appLogInstance.value.onResume(it)
        }

        // 初始化完成后，设置header
        AppState.currentAppId.observeForever(HeaderSyncObserver)
    }

    /**
     * Names get a devtools_ prefix unless they already start with it, so click_abtest_history is
     * sent as devtools_click_abtest_history.
     */
    fun trackEvent(eventName: String, params: JSONObject?) {
        if (!AppLogDevTools.isTrackEnabled()) return
        val eventParams = params ?: JSONObject()
        // The caller's params object is used directly, so app_id is written into the caller's
        // JSONObject. The value may be null when no app is selected.
        eventParams.put("app_id", AppState.currentAppId.value)
        appLogInstance.value.onEventV3(
            if (eventName.startsWith("devtools_")) eventName else "devtools_${eventName}",
            eventParams
        )
    }

    fun setHeader(key: String, value: String?) {
        if (!AppLogDevTools.isTrackEnabled()) return
        if (!initialized) {
            pendingHeaders.value[key] = value
        } else {
            appLogInstance.value.setHeaderInfo(key, value)
        }
    }

    /**
     * 同步devtools埋点的header数据
     */
    private object HeaderSyncObserver : Observer<String> {
        /**
         * Ignores null or empty ids. For a real id it subscribes TrackerStartObserver to that
         * app's user info and flushes first if tracking is on and initialized. It then sets
         * from_app_id, plus each of channel, ssid, did and bd_did that already has a value. A
         * value that is still null leaves the previous header untouched.
         */
        override fun onChanged(value: String?) {
            if (value.isNullOrEmpty()) {
                return
            }
            AppState.getOrCreateApp(value).userInfoLive.observeForever(TrackerStartObserver)
            if(AppLogDevTools.isTrackEnabled() && initialized) {
                appLogInstance.value.flush()
            }
            appLogInstance.value.setHeaderInfo("from_app_id", value)
            AppState.getOrCreateApp(value).channelLive.value?.let {
                appLogInstance.value.setHeaderInfo("from_app_channel", it)
            }
            AppState.getOrCreateApp(value).ssidLive.value?.let {
                appLogInstance.value.setHeaderInfo("from_app_ssid", it)
            }
            AppState.getOrCreateApp(value).didLive.value?.let {
                appLogInstance.value.setHeaderInfo("from_app_did", it)
            }
            AppState.getOrCreateApp(value).bdDidLive.value?.let {
                appLogInstance.value.setHeaderInfo("from_app_bd_did", it)
            }
        }
    }
}
