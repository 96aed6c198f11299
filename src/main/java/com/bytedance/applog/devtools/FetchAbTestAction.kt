/*
 * Rebuilds an AbTestViewModel's experiment list. It clears the list, posts loading as true, and
 * collects the version ids from the merged local AB config into pendingIds. The experiment list is
 * read from a per-app cache entry if present; otherwise it comes from a signed request when
 * credentials exist, and a non-empty result is cached. Each entry becomes an AbTestExperiment with
 * status, times, versions marked selected by pending id, last view time and modified flag. Then
 * loading is posted as false and the visible list refreshed.
 */
package com.bytedance.applog.devtools

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

internal class FetchAbTestAction(private val owner: AbTestViewModel) : () -> Unit {
    override fun invoke() {
        // Cleared first so a rerun rebuilds the list instead of appending duplicates.
        owner.experiments.clear()
        owner.loadingLiveData.postValue(true)
        val mergedJson: JSONObject = owner.buildMergedJson(
            LocalStore.getAbConfig(
                owner.appId
            )
        )
        // Every merged entry with a vid adds it to pendingIds. A vid that optInt can't read as a
        // number becomes -1.
        if (mergedJson.length() > 0) {
            val keys = mergedJson.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val expMergeData = mergedJson.optJSONObject(key)
                if (expMergeData != null && expMergeData.has("vid")) owner.pendingIds.add(expMergeData.optInt("vid", -1))
            }
        }
        val appId = owner.appId
        // The second argument is 600000 ms, that is 10 minutes. A null or empty result leads to a
        // fetch.
        var abArr: JSONArray? = LocalStore.getJsonArray(
            "abtest_list@$appId", 10 * 60 * 1000L
        )
        if (abArr == null || abArr.length() <= 0) {
            val client = RestClient.instance
            val fetchParams = JSONObject()
            fetchParams.put("appId", appId)
            fetchParams.put("invalidate_cache", true)
            DevToolsAnalytics.trackEvent("fetch_ab_list", fetchParams)
            // Without credentials for the app no request is made and a volcengine_no_ak_sk event
            // is logged. The empty object then fails the code check below, which yields an empty
            // list.
            val jsonObject: JSONObject = if (!RestClient.credentials.containsKey(appId)) {
                val noKeyParams = JSONObject()
                noKeyParams.put("appId", appId)
                DevToolsAnalytics.trackEvent("volcengine_no_ak_sk", noKeyParams)
                JSONObject()
            } else {
                client.getSigned(appId, "abtest_config?app_id=$appId&nc=true&t=tob")
            }
            // Only code 200 counts as success, and a missing data array becomes an empty list.
            if (jsonObject.optInt("code") == 200) {
                abArr = jsonObject.optJSONArray("data")
                if (abArr == null) {
                    abArr = JSONArray()
                }
            } else {
                Log.e("RestfulClient", "queryAbList post failed: $jsonObject")
                abArr = JSONArray()
            }
            // Only non-empty lists are cached, so an empty answer is fetched again on the next
            // run.
            if (abArr.length() > 0) {
                LocalStore.putStringWithTimestamp(
                    "abtest_list@$appId", abArr.toString()
                )
            } else {
                abArr = JSONArray()
            }
        }
        // abArr is non-null here: either the cached array had entries or every branch above
        // assigned one.
        val len = abArr!!.length()
        for (i in 0 until len) {
            val item = abArr.getJSONObject(i)
            val exp = AbTestExperiment(
                owner.appId,
                item.optInt("id", 0),
                item.optString("name", "--"),
                AbTestSource.CLIENT
            )
            exp.description = item.optString("desc", "--")
            val statusCode = item.optInt("status", 0)
            // A missing status reads as 0. Any code not matching an ExperimentStatus falls back to
            // DEBUG.
            exp.status = ExperimentStatus.values().find { it.code == statusCode } ?: ExperimentStatus.DEBUG
            // start_time
            val startTime = item.optString("start_time", "")
            // Times arrive as strings and are parsed to Long. Only positive values are stored, so
            // 0 keeps the experiment's default.
            if (startTime.isNotEmpty()) {
                val time = startTime.toLong()
                if (time > 0) exp.startTime = time
            }
            // end_time
            val endTime = item.optString("end_time", "")
            if (endTime.isNotEmpty()) {
                val time = endTime.toLong()
                if (time > 0) exp.endTime = time
            }

            val versions = item.optJSONArray("versions")
            if (versions != null && versions.length() > 0) {
                val vLen = versions.length()
                for (j in 0 until vLen) {
                    val v = versions.getJSONObject(j)
                    val vid = v.optInt("id", -1)
                    val vname = v.optString("name", "")
                    val variant = AbTestVersion(vid, vname)
                    variant.description = v.optString("desc", "")
                    // A variant counts as selected when its id is among the pending ids. With
                    // several selected, the last one sets currentVersion.
                    variant.selected = owner.pendingIds.contains(vid)
                    if (v.has("config")) {
                        variant.config = v.optJSONObject("config")
                    }
                    exp.versions.add(variant)
                    if (variant.selected) {
                        exp.currentVersion = vname
                    }
                }
            }
            // 最近查看时间
            val eid = exp.id
            // Last view time is stored per app and experiment under ab_view:<appId>:<id>, and is 0
            // when never viewed.
            exp.viewTime = LocalStore.getLong(
                "ab_view:" + owner.appId + ":" + eid, 0L
            )
            exp.modified = owner.isModified(eid)
            owner.experiments.add(exp)
        }
        // Loading is posted as false only after every entry has been added.
        owner.loadingLiveData.postValue(false)
        owner.refreshVisible()
    }
}
