package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.bytedance.applog.log.LogInfo
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the devtools log list and its filters. One shared instance comes from getInstance, created
 * on first call under the companion lock.
 */
internal class ChannelManager : ViewModel() {
    companion object INSTANCE_PROVIDER {
        private var instance: ChannelManager? = null

        @Synchronized
        fun getInstance(): ChannelManager {
            return instance ?: ChannelManager().also { instance = it }
        }
    }

    private var categoryFilter = -1
    private var minLevel = -1
    private var keyword = ""
    private var sortOrder = SortOrder.DESC
    private val logs = CopyOnWriteArrayList<LogInfo>()
    var appIdFilter = ""
    val logsLiveData = MutableLiveData<List<LogInfo>>()
    private var firstIndex = 0

    fun getSortOrder() = sortOrder

    fun setSortOrder(value: SortOrder) {
        this.sortOrder = value
    }

    fun getFirstIndex() = firstIndex

    fun setFirstIndex(value: Int) {
        this.firstIndex = value
    }

    fun getKeyword(): String? {
        return this.keyword
    }

    fun setKeyword(value: String) {
        this.keyword = value
    }

    fun getMinLevel(): Int {
        return this.minLevel
    }

    fun setMinLevel(value: Int) {
        this.minLevel = value
    }

    fun getCategoryFilter(): Int {
        return this.categoryFilter
    }

    fun setCategoryFilter(value: Int) {
        this.categoryFilter = value
    }

    /**
     * Rebuilds the visible list from firstIndex onward: filter, sort by time ascending, then
     * reverse for DESC so the newest come first. postValue allows calling this off the main
     * thread.
     */
    fun refreshLogs() {
        val mutableList = mutableListOf<LogInfo>()
        for (i in this.firstIndex until this.logs.size) {
            val logInfo = this.logs[i]
            if (!isFiltered(logInfo)) {
                mutableList.add(logInfo)
            }
        }
        // With zero or one entry there is nothing to order.
        if (mutableList.size > 1) {
            mutableList.sortWith(LogTimeComparator())
        }
        if (sortOrder == SortOrder.DESC) {
            mutableList.reverse()
        }
        logsLiveData.postValue(mutableList)
    }

    /**
     * Serialises appends so each add is followed by its own refresh.
     */
    @Synchronized
    fun addLog(log: LogInfo) {
        logs.add(log)
        refreshLogs()
    }

    // 按日志时间先后比较
    private class LogTimeComparator<T> : java.util.Comparator<T> {
        override fun compare(logInfo: T, logInfo2: T): Int {
            return compareValues(
                (logInfo as LogInfo).time,
                (logInfo2 as LogInfo).time
            )
        }
    }

    /**
     * Returns true when the entry should be hidden. A log with no appId passes the app filter, and
     * -1 turns off the category and level filters.
     */
    fun isFiltered(logInfo: LogInfo): Boolean {
        if ((appIdFilter.isNotEmpty() == true) && logInfo.appId != null && logInfo.appId != appIdFilter) {
            return true
        }
        if (this.categoryFilter > -1 && logInfo.category != this.categoryFilter) {
            return true
        }
        if (this.minLevel > -1 && logInfo.level < this.minLevel) {
            return true
        }
        // The keyword is split on spaces and every non-empty word must appear, ignoring case, in
        // the log's text. For example, "net error" hides a log that contains only "net".
        if (this.keyword!!.isNotEmpty() == true) {
            val logStr: String = logInfo.toString()
            val lowerCase: String = logStr.lowercase(Locale.getDefault())
            val strArr: List<String> = keyword.lowercase(Locale.getDefault()).split(" ")
            for (str2 in strArr) {
                if (str2.isNotEmpty() && !lowerCase.contains(str2)) {
                    return true
                }
            }
        }
        return false
    }
}
