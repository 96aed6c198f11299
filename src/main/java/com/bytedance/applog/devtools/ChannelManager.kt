/*
 * Keeps an in-memory log list and publishes a filtered, time-sorted copy of it through
 * logsLiveData. addLog appends under the instance lock and calls refresh, which walks logs from
 * firstIndex, drops what isFiltered rejects, sorts and posts the result. The filter fields, appId
 * and firstIndex are plain vars that trigger nothing, so a caller changing them must call refresh
 * for observers to update.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bytedance.applog.log.LogInfo
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

internal class ChannelManager : ViewModel() {
    companion object {
        private var instance: ChannelManager? = null

        @Synchronized
        fun getInstance(): ChannelManager {
            return instance ?: ChannelManager().also { instance = it }
        }
    }

    var moduleFilter = -1
    var levelFilter = -1
    var keyword = ""
    var sortOrder = SortOrder.DESC
    val logs = CopyOnWriteArrayList<LogInfo>()
    var appId = ""
    val logsLiveData = MutableLiveData<List<LogInfo>>()
    private var firstIndex = 0

    fun getFirstIndex() = firstIndex

    fun setFirstIndex(value: Int) {
        this.firstIndex = value
    }

    /**
     * Sorts by time ascending, then reverses for DESC; because the sort is stable, logs with equal
     * times end up in reverse insertion order under DESC. A firstIndex at or past logs.size yields
     * an empty list.
     */
    fun refresh() {
        val mutableList = mutableListOf<LogInfo>()
        for (i in this.firstIndex until this.logs.size) {
            val logInfo = this.logs[i]
            if (!isFiltered(logInfo)) {
                mutableList.add(logInfo)
            }
        }
        if (mutableList.size > 1) {
            mutableList.sortWith(LogTimeComparator())
        }
        if (sortOrder == SortOrder.DESC) {
            mutableList.reverse()
        }
        logsLiveData.postValue(mutableList)
    }

    @Synchronized
    fun addLog(log: LogInfo) {
        logs.add(log)
        refresh()
    }

    // 按日志时间先后比较
    private class LogTimeComparator : java.util.Comparator<LogInfo> {
        override fun compare(a: LogInfo, b: LogInfo): Int {
            return compareValues(
                a.time,
                b.time
            )
        }
    }

    /**
     * Returns true to hide a log. Logs with a null appId pass the app check, -1 disables the
     * module and level checks, and the level check keeps entries at or above levelFilter. Keyword
     * "net  err" splits into "net", "" and "err"; the empty word is skipped and both others must
     * occur in the lowercased toString.
     */
    fun isFiltered(logInfo: LogInfo): Boolean {
        if (appId.isNotEmpty() && logInfo.appId != null && logInfo.appId != appId) {
            return true
        }
        if (this.moduleFilter > -1 && logInfo.category != this.moduleFilter) {
            return true
        }
        if (this.levelFilter > -1 && logInfo.level < this.levelFilter) {
            return true
        }
        if (this.keyword.isNotEmpty()) {
            val text = logInfo.toString().lowercase(Locale.getDefault())
            val words = keyword.lowercase(Locale.getDefault()).split(" ")
            for (word in words) {
                if (word.isNotEmpty() && !text.contains(word)) {
                    return true
                }
            }
        }
        return false
    }
}
