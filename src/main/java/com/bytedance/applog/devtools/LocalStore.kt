/*
 * Keeps the devtools' persisted state in three SharedPreferences files opened by init. They are a
 * config file behind the typed put/get pairs, a cache file for strings stamped with their write
 * time, and an AB file of "appId:key" entries. Before init the put methods do nothing and the
 * getters return their defaults. Each app's own "ab_configure" value is read and written in
 * device-protected storage. AbConfigChangeListener reacts to changes there by merging in
 * AbTestViewModel overrides and saving the result with an "applog_devtools_mock" stamp, which it
 * then recognises and skips.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import com.bytedance.applog.AppLog
import com.bytedance.applog.devtools.provider.AppLifeCycleProvider
import com.bytedance.applog.log.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import java.lang.ref.WeakReference

object LocalStore {
    private var defaultPrefs: SharedPreferences? = null
    private var cachePrefs: SharedPreferences? = null
    private var abPrefs: SharedPreferences? = null
    private var contextRef: WeakReference<Context> = WeakReference(null)
    /**
     * Holds one listener per app id, with "" for the primary app. Keeping them here keeps them
     * reachable, since SharedPreferences holds only weak references to its listeners.
     */
    private val listeners = mutableMapOf<String, AbConfigChangeListener>()

    /** The config file, read and written directly by the settings. */
    val prefs: SharedPreferences? get() = defaultPrefs

    /** The AB override file: "appId:key" entries. */
    fun getConfigPrefs(): SharedPreferences? = abPrefs

    @Synchronized
    fun init(context: Context) {
        // A second call does nothing while the first context is alive. The reference is weak, so
        // once that context is collected, init opens the files again.
        if (contextRef.get() != null) {
            return
        }
        contextRef = WeakReference(context)
        cachePrefs = context.getSharedPreferences("applog_devtools_cache", Context.MODE_PRIVATE)
        abPrefs =
            context.getSharedPreferences("applog_devtools_ab_cache", Context.MODE_PRIVATE)
        defaultPrefs = context.getSharedPreferences("applog_devtools_config_cache", Context.MODE_PRIVATE)
    }

    /**
     * The `put*` methods write to the config file asynchronously via `apply` and return this
     * object for chaining.
     */
    fun putString(key: String, value: String): LocalStore {
        defaultPrefs?.edit()?.putString(key, value)?.apply()
        return this
    }

    fun putInt(key: String, value: Int): LocalStore {
        defaultPrefs?.edit()?.putInt(key, value)?.apply()
        return this
    }

    fun putLong(key: String, value: Long): LocalStore {
        defaultPrefs?.edit()?.putLong(key, value)?.apply()
        return this
    }

    fun putBoolean(key: String, value: Boolean): LocalStore {
        defaultPrefs?.edit()?.putBoolean(key, value)?.apply()
        return this
    }

    fun putFloatButtonX(x: Float) {
        defaultPrefs?.edit()?.putFloat("float_btn_x", x)?.apply()
    }

    fun putFloatButtonY(y: Float) {
        defaultPrefs?.edit()?.putFloat("float_btn_y", y)?.apply()
    }

    fun getString(key: String, default: String): String {
        return defaultPrefs?.getString(key, default) ?: default
    }

    fun getInt(key: String, default: Int): Int {
        return defaultPrefs?.getInt(key, default) ?: default
    }

    fun getLong(key: String, default: Long): Long {
        return defaultPrefs?.getLong(key, default) ?: default
    }

    fun getBoolean(key: String, default: Boolean): Boolean {
        return defaultPrefs?.getBoolean(key, default) ?: default
    }

    /**
     * The write time is stored next to the data under "<key>:ts", both in the cache file.
     */
    fun putStringWithTimestamp(key: String, data: String) {
        // Both values go in one edit, so the data and its stamp are committed together.
        cachePrefs?.edit()?.putString(key, data)?.putLong("${key}:ts", System.currentTimeMillis())?.apply()
    }

    fun getJsonArray(key: String, recordExpireMs: Long): JSONArray? {
        val ts = cachePrefs?.getLong("${key}:ts", -1L) ?: -1L
        // A missing stamp reads as -1, which counts as expired for any ordinary limit, and only a
        // real stamp removes stale data. Example: with a limit of 60000 ms and data written 10 s
        // ago, 10000 < 60000, so the array is parsed.
        if (System.currentTimeMillis() - ts > recordExpireMs) {
            if (ts > 0) {
                cachePrefs?.edit()?.remove(key)?.apply()
            }
            return null
        }
        val str = cachePrefs?.getString(key, "")
        if (str != null && str.isNotEmpty()) {
            // Throws JSONException if the stored text is not an array.
            return JSONArray(str)
        }
        return null
    }

    fun getProtectedPreferences(
        app: Context,
        name: String,
        mode: Int
    ): SharedPreferences? {
        var preferencesContext = app
        // From API 26 the file lives in device-protected storage, and the app's existing copy is
        // moved over on every call; a failed move is only logged. If creating the context throws,
        // the app context is kept. If the move throws, the protected context is still used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                preferencesContext = app.createDeviceProtectedStorageContext()
                if (!preferencesContext.moveSharedPreferencesFrom(app, name)) {
                    LoggerImpl.global().warn(
                        listOf("SharedPreferenceCacheHelper"),
                        "Failed to migrate shared preferences."
                    )
                }
            } catch (throwable: Throwable) {
                LoggerImpl.global().error(
                    listOf("SharedPreferenceCacheHelper"),
                    "Create protected storage context failed",
                    throwable
                )
            }
        }
        return preferencesContext.getSharedPreferences(name, mode)
    }

    fun getAbConfig(appId: String): JSONObject {
        val context = contextRef.get()
        if (context != null) {
            // The primary app's file has no suffix, and any other app gets
            // "header_custom_<appId>". No live context or no stored value gives an empty object.
            val prefName = if (appId == AppLog.getAppId()) "header_custom" else "header_custom_$appId"
            val pref = getProtectedPreferences(context, prefName, Context.MODE_PRIVATE)
            val str = pref?.getString("ab_configure", "")
            if (str != null && str.isNotEmpty()) {
                return JSONObject(str)
            }
        }
        return JSONObject()
    }

    class AbConfigChangeListener(val appId: String) :
        SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sp: SharedPreferences?, key: String?) {
            var id = appId
            // An empty id stands for the primary app and is resolved when the callback runs.
            if (id.isEmpty()) {
                id = AppLog.getAppId()
            }
            if (id.isNotEmpty() && key == "ab_configure") {
                val value = sp?.getString(key, "")
                if (value != null && value.isNotEmpty()) {
                    val opt = JSONObject(value)
                    // Writes from saveAbConfig carry this stamp, so the listener stops at its own
                    // write instead of looping.
                    if(opt.has("applog_devtools_mock")) return
                    opt.apply {
                        val repository =
                            AbTestViewModel.get(id)
                        val abConfig = repository.buildMergedJson(this)
                        saveAbConfig(repository.appId, abConfig)
                    }
                } else {
                    // A cleared or empty config is rebuilt from the overrides alone.
                    val repository =
                        AbTestViewModel.get(id)
                    val abConfig = repository.buildMergedJson(JSONObject())
                    saveAbConfig(repository.appId, abConfig)
                }
            }
        }
    }

    fun saveAbConfig(appId: String, abConfig: JSONObject) {
        // Stamps the passed object in place before writing, and this stamp is what the listener
        // checks for.
        abConfig.put("applog_devtools_mock", System.currentTimeMillis())
        val context = contextRef.get()
        if (context != null) {
            val prefName = if (appId == AppLog.getAppId()) "header_custom" else "header_custom_$appId"
            val pref = getProtectedPreferences(context, prefName, Context.MODE_PRIVATE)
            pref?.edit()?.putString("ab_configure", abConfig.toString())
                ?.apply()
        }
    }

    fun getKeysWithPrefix(appId: String): MutableList<String> {
        val matchingKeys = ArrayList<String>()
        val prefs = abPrefs
        if (prefs != null) {
            val allData: Map<String, *> = prefs.all
            // Keys are "appId:key", so the match takes the colon too and app id "12" leaves keys
            // of app id "123" alone.
            for (key in allData.keys) {
                // 检查键是否以指定appId开头
                if (key.startsWith("$appId:")) {
                    matchingKeys.add(key)
                }
            }
        }
        return matchingKeys
    }

    fun getJsonObject(key: String, default: JSONObject?): JSONObject? {
        // A missing or empty entry falls back to default, and malformed text throws.
        return abPrefs?.getString(key, "")?.takeIf { it.isNotEmpty() }?.run {
            JSONObject(this)
        } ?: default
    }

    fun registerAbListener(appId: String) {
        // An empty id and the primary id share the plain file and the "" listener key, so
        // registering either one twice reuses one listener. Removing it before adding keeps it
        // registered only once.
        val prefName = if (appId.isEmpty() || appId == AppLog.getAppId()) "header_custom" else "header_custom_$appId"
        val application = AppLifeCycleProvider.getApplication()
        if (application != null) {
            val pref = getProtectedPreferences(application, prefName, Context.MODE_PRIVATE)
            if (pref != null) {
                val key = if (appId.isEmpty() || appId == AppLog.getAppId()) "" else appId
                val listener = listeners.getOrPut(key) {
                    AbConfigChangeListener(key)
                }
                pref.unregisterOnSharedPreferenceChangeListener(listener)
                pref.registerOnSharedPreferenceChangeListener(listener)
            }
        }
    }
}
