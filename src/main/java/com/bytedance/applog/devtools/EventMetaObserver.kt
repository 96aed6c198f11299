/*
 * Turns a JSONArray of event metadata into ParamsEntry records in the app's EventChecker. It then
 * recomputes param counts on every logged event and refreshes the filtered list so views pick up
 * the new metadata.
 */
package com.bytedance.applog.devtools

import android.util.Log
import androidx.lifecycle.Observer
import org.json.JSONArray

class EventMetaObserver<T>(val appId: String) : Observer<T> {

    override fun onChanged(data: T?) {
        // A non-null value that is not a JSONArray makes this cast throw.
        val eventMetaList = data as JSONArray?
        val checker = EventChecker.getInstance(appId)
        Log.i("EventValidator", "Set ${eventMetaList?.length() ?: 0} event meta to ${checker.appId}...")

        if (eventMetaList != null) {
            for (i in 0 until eventMetaList.length()) {
                // Non-object elements and entries with an empty name are skipped. A repeated name
                // overwrites the earlier entry.
                val eventItem = eventMetaList.optJSONObject(i) ?: continue
                val name = eventItem.optString("name")
                if (name.isEmpty()) {
                    continue
                }

                val paramMap = mutableMapOf<String, ParamMeta>()
                val paramList = eventItem.optJSONArray("params")
                if (paramList != null) {
                    for (j in 0 until paramList.length()) {
                        val paramItem = paramList.optJSONObject(j) ?: continue
                        val pName = paramItem.optString("name")
                        if (pName.isEmpty()) {
                            continue
                        }
                        // Params without a name are dropped; a repeated param name keeps the last
                        // one.
                        paramMap[pName] = ParamMeta(pName, paramItem.optString("value_type"))
                    }
                }

                // cn_name falls back to the event name, and status defaults to 1.
                checker.eventMap[name] = ParamsEntry(
                    name,
                    eventItem.optString("cn_name", name),
                    eventItem.optInt("status", 1),
                    paramMap
                )
            }
        }

        // This runs even when data is null, so counts are recomputed against whatever eventMap
        // already holds.
        val viewModel = EventLogViewModel.getInstance()
        for (eventEntry in viewModel.events) {
            eventEntry.computeParamCount()
        }
        viewModel.refreshFilteredEvents()
    }
}
