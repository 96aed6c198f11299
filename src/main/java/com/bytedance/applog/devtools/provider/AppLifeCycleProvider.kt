/*
 * Acts as a startup hook for the DevTools side of AppLog: Android creates a registered
 * ContentProvider and calls its onCreate while the app process starts, and this provider does all
 * of its setup there. onCreate switches DevTools on in AppLog, initializes LocalStore, keeps the
 * Application in the companion for getApplication, tracks Activity lifecycles, and subscribes
 * listener objects to named events on the global EventBus. It also adds a log processor and an AB
 * listener. The query, getType, insert, delete and update overrides expose no data and only return
 * null or 0.
 */
package com.bytedance.applog.devtools.provider

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log
import com.bytedance.applog.AppLog
import com.bytedance.applog.devtools.ActivityTracker
import com.bytedance.applog.devtools.AppRouter
import com.bytedance.applog.devtools.ConfigEventSubscriber
import com.bytedance.applog.devtools.ConfigSubscriber
import com.bytedance.applog.devtools.DeviceRegisterEndListener
import com.bytedance.applog.devtools.EventPackListener
import com.bytedance.applog.devtools.EventReceiveListener
import com.bytedance.applog.devtools.EventSaveDbListener
import com.bytedance.applog.devtools.EventSubscriber
import com.bytedance.applog.devtools.IdentityHolder
import com.bytedance.applog.devtools.InitEndListener
import com.bytedance.applog.devtools.InitEventSubscriber
import com.bytedance.applog.devtools.RequestBeginListener
import com.bytedance.applog.devtools.LocalDidLoadListener
import com.bytedance.applog.devtools.LocalStore
import com.bytedance.applog.devtools.LogFilter
import com.bytedance.applog.devtools.NetworkModule
import com.bytedance.applog.devtools.PriorityConfigListener
import com.bytedance.applog.devtools.RemoteSettingsListener
import com.bytedance.applog.devtools.RequestEndListener
import com.bytedance.applog.devtools.SamplingConfigListener
import com.bytedance.applog.devtools.ServerTimeSyncListener
import com.bytedance.applog.devtools.SetHeaderListener
import com.bytedance.applog.devtools.StartEndListener
import com.bytedance.applog.log.EventBus
import com.bytedance.applog.log.LogProcessorHolder

class AppLifeCycleProvider : ContentProvider() {
    companion object {
        /**
         * Written only by onCreate, and only when the provider has a context; read through
         * getApplication.
         */
        private var application: Application? = null

        /**
         * Returns null before onCreate has run, or when onCreate ran without a context, so callers
         * must handle null.
         */
        fun getApplication(): Application? = application
    }

    override fun onCreate(): Boolean {
        // The log records whether a context was present, because the whole setup block below is
        // skipped when it is null.
        Log.d("AppLogDevTools", "Provider created: ${context != null}")
        
        // Every registration below runs only once the provider has a context; if it is missing,
        // none of the listeners are attached.
        context?.also { it ->
            // 开启DevTools
            AppLog.setDevToolsEnable(true)
            // 初始化LocalStore
            LocalStore.init(it.applicationContext)
            // The cast throws ClassCastException if the provider context is not the Application;
            // `application` stays null until this line runs.
            val app = it as Application
            application = app

            // 跟踪所有Activity生命周期
            app.registerActivityLifecycleCallbacks(ActivityTracker())
            // 触发类初始化
            IdentityHolder.Companion

            // 监听初始化相关事件
            EventBus.global.get().listen("applog_init_begin", InitEventSubscriber)
            // Each listen call pairs an event-name string with the listener object that handles
            // it, so a renamed event must be changed here too.
            EventBus.global.get().listen("applog_init_end", InitEndListener)
            EventBus.global.get().listen("applog_start_end", StartEndListener)
            EventBus.global.get().listen("applog_device_register_end", DeviceRegisterEndListener)
            EventBus.global.get().listen("applog_local_did_load", LocalDidLoadListener)
            EventBus.global.get().listen("applog_update_config", ConfigEventSubscriber)
            EventBus.global.get().listen("applog_server_time_sync", ServerTimeSyncListener)
            EventBus.global.get().listen("applog_set_abconfig", ConfigSubscriber)
            EventBus.global.get().listen("applog_remote_settings", RemoteSettingsListener)
            EventBus.global.get().listen("applog_priority_config", PriorityConfigListener)
            EventBus.global.get().listen("applog_sampling_config", SamplingConfigListener)
            EventBus.global.get().listen("applog_set_header", SetHeaderListener)

            // 监听事件处理相关事件
            AppRouter  // 触发类初始化
            EventBus.global.get().listen("applog_event_receive", EventReceiveListener)
            EventBus.global.get().listen("applog_event_save_db", EventSaveDbListener)
            EventBus.global.get().listen("applog_event_pack", EventPackListener)
            EventBus.global.get().listen("applog_event_upload_eid", EventSubscriber)

            // 监听网络请求相关事件
            NetworkModule.Companion  // 触发类初始化
            // This listener is passed through its instance property, while the other listeners in
            // this block are passed directly.
            EventBus.global.get().listen("applog_do_request_begin", RequestBeginListener.instance)
            EventBus.global.get().listen("applog_do_request_end", RequestEndListener)

            // 添加日志处理器
            LogProcessorHolder.addProcessor(LogFilter())

            // Called last, after the event listeners and the log processor are in place.
            LocalStore.registerAbListener("")
        }

        // Returns true even when the context was null and no setup ran, so the provider still
        // counts as loaded.
        return true
    }

    /**
     * No rows are ever served; the provider exists for its onCreate side effects.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    /**
     * No MIME type is reported for any uri.
     */
    override fun getType(uri: Uri): String? {
        return null
    }

    /**
     * Inserts store nothing and return no uri.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Reports that no rows were deleted.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        // Reports that no rows were updated.
        return 0
    }
}
