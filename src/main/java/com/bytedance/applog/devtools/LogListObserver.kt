package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.log.LogInfo

class LogListObserver<T>(
    private val adapter: LogAdapter
) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        // Unchecked cast; the LiveData value must be a list of LogInfo.
        adapter.setLogs((value as MutableList<LogInfo?>))
        // Full refresh on every emission.
        adapter.notifyDataSetChanged()
    }
}
