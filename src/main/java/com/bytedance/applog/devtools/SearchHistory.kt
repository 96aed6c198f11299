/*
 * Keeps recent AB config search keywords in a LinkedHashSet in insertion order, saved to
 * LocalStore as a JSON array and published newest first through historyLive. The saved list loads
 * on first access. addHistory moves a repeated key to the newest end and drops the oldest when
 * full.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import org.json.JSONArray

object SearchHistory {
    private val history = LinkedHashSet<String>()
    val historyLive = MutableLiveData<List<String>>()

    init {
        loadHistory()
    }

    fun loadHistory() {
        val json = LocalStore.getString("abconfig_history_search_key", "")
        if (json.isNotEmpty()) {
            val array = JSONArray(json)
            for (i in 0 until array.length()) {
                history.add(array.getString(i))
            }
            historyLive.postValue(history.reversed())
        }
    }

    fun addHistory(key: String) {
        if (history.contains(key)) {
            history.remove(key)
        } else {
            // With six entries the oldest is dropped before adding, so the set never exceeds six.
            if (history.size > 5) {
                history.remove(history.first())
            }
        }
        history.add(key)
        historyLive.postValue(history.reversed())
        LocalStore
            .putString("abconfig_history_search_key", JSONArray().run {
                history.forEach { put(it) }
                toString()
            })
    }
}
