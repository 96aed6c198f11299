/*
 * Holds A/B experiment state for one app. It keeps a cached experiment list, plus a keyword and a
 * hit filter from which the visible list is derived. It also exposes loading and info LiveData and
 * LocalStore helpers for overrides and modified flags. The companion keeps one instance per app
 * id, created on demand by get. Callers set keyword or filterType, then call refreshVisible, which
 * posts the filtered list so observers receive it on the main thread.
 */
package com.bytedance.applog.devtools

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

internal class AbTestViewModel(val appId: String) : ViewModel() {

    companion object {
        var instances = mutableMapOf<String, AbTestViewModel>()
        /**
         * Synchronized on the companion so concurrent calls for the same app id get one instance.
         */
        @Synchronized
        fun get(appId: String) = instances.getOrPut(appId, {AbTestViewModel(appId)})
    }

    var keyword:String? = null
    /**
     * Copy-on-write so it can be iterated while another thread changes it without throwing.
     */
    val experiments = CopyOnWriteArrayList<AbTestExperiment>()
    val experimentsLiveData = MutableLiveData<List<AbTestExperiment>>()
    val loadingLiveData = MutableLiveData<Boolean>()
    val pendingIds = mutableListOf<Int>()
    var filterType = EventFilterType.ALL
    val infoLiveData = MutableLiveData<JSONObject>()

    /**
     * A null or empty keyword matches everything. Otherwise it runs a case-sensitive substring
     * test on the name, the description, and each version's name and description, returning at the
     * first hit. Example: "blue" matches an experiment with a version named "blue_btn".
     */
    fun matchesKeyword(item: AbTestExperiment, str: String?): Boolean {
        if (TextUtils.isEmpty(str)) {
            return true
        }
        str!!
        if (item.name.contains(str)) {
            return true
        }
        if (item.description?.contains(str) == true) {
            return true
        }
        item.versions.forEach {
            if (it.name?.contains(str) == true) {
                return true
            }
            if (it.description?.contains(str) == true) {
                return true
            }
        }
        return false
    }

    fun refreshVisible() {
        // mapNotNull acts as a filter: items failing the keyword or HIT check map to null.
        experimentsLiveData.postValue(experiments.mapNotNull {
            if (matchesKeyword(it, keyword)) {
                when(filterType) {
                    EventFilterType.ALL -> {}
                    // HIT drops items whose currentVersion is null or empty.
                    EventFilterType.HIT -> if (it.currentVersion.isNullOrEmpty()) return@mapNotNull null
                }
                it
            } else {
                null
            }
        })
    }

    /**
     * 把本地缓存的 AB 覆盖数据合并到 json 中
     */
    fun buildMergedJson(json: JSONObject): JSONObject {
        // A stored override under "appId:key" replaces each json value, and an empty override
        // drops that key. Override keys with no json match are added afterwards, with the app id
        // prefix stripped. Example: appId "a", json {x:1,y:2}, stored "a:x"={v:3} and "a:z"={v:4}
        // give {x:{v:3},y:2,z:{v:4}}.
        val merged = JSONObject()
        val keys = LocalStore.getKeysWithPrefix(appId)
        val jsonKeys = json.keys()
        while (jsonKeys.hasNext()) {
            val key = jsonKeys.next()
            val synKey = "$appId:$key"
            if (keys.contains(synKey)) {
                val override = LocalStore.getJsonObject(synKey, JSONObject())
                if (override != null && override.length() > 0) {
                    merged.put(key, override)
                }
                // Removed so the second loop only adds overrides without a matching json key.
                keys.remove(synKey)
            } else {
                merged.put(key, json.opt(key))
            }
        }
        if (keys.isNotEmpty()) {
            for (key in keys) {
                val override = LocalStore.getJsonObject(key, JSONObject())
                if (override != null && override.length() > 0) {
                    merged.put(stripAppId(key), override)
                }
            }
        }
        return merged
    }
    /**
     * With a non-empty app id every "appId:" occurrence is removed; otherwise everything up to the
     * first colon is dropped.
     */
    fun stripAppId(key: String): String {
        if (appId.length > 0) {
            return key.replace("$appId:", "")
        } else {
            return key.substring(key.indexOf(":") + 1)
        }
    }

    /**
     * Flags are kept per app and experiment under "ab_modify:appId:id", defaulting to false.
     */
    fun isModified(id: Int): Boolean {
        return LocalStore.getBoolean("ab_modify:$appId:$id", false)
    }

    fun setModify(id: Int, modified: Boolean) {
        LocalStore.putBoolean("ab_modify:$appId:$id", modified)
    }

    fun isPending(vid: Int) = pendingIds.contains(vid)
}
