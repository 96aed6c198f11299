/*
 * Holds one shared status string in LiveData, created lazily through StatusFactory.getInstance.
 * setStatus ignores a value equal to the current one and otherwise posts it, so observers receive
 * it later on the main thread.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData

class DevToolsStatus {
    val liveStatus = MutableLiveData<String>()


    @Synchronized
    fun setStatus(state: String) {
        // Compares against the value the LiveData currently holds, which does not yet include a
        // value that was posted but not yet applied.
        if (state == liveStatus.value) {
            return
        }
        liveStatus.postValue(state)
    }

    companion object {
        private var instance: DevToolsStatus? = null
        val companion = StatusFactory()


    }

    class StatusFactory {
        @Synchronized
        fun getInstance(): DevToolsStatus {
            if (instance == null) {
                instance = DevToolsStatus()
            }
            return instance!!
        }
    }
}
