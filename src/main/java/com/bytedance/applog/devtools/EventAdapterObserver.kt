/*
 * Refreshes the owner EventFragment's content adapter with a full notifyDataSetChanged on every
 * change; the value must be a JSONArray or the cast throws.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.EventFragment
import org.json.JSONArray

class EventAdapterObserver<T>(private val owner: EventFragment) : Observer<T> {
    override fun onChanged(t: T) {
        val data = t as JSONArray
        owner.content.adapter?.notifyDataSetChanged()
    }
}
