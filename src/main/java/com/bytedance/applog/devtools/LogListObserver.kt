/*
 * Replaces the adapter's logs with each emitted value, cast to List<LogInfo>, and redraws the
 * whole list.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.log.LogInfo

internal class LogListObserver<T>(
    private val adapter: LogAdapter
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        adapter.logs = value as List<LogInfo>
        adapter.notifyDataSetChanged()
    }
}
