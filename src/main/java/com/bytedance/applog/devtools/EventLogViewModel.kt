/*
 * Keeps an in-memory log of tracked events and publishes a filtered, time-sorted view of it
 * through LiveData. addEvent appends or updates entries, trims the cache and then rebuilds the
 * visible list, and the other mutators also end in refreshFilteredEvents. That method runs each
 * entry from firstIndex onward through isFiltered. Ignore rules live in a LiveData queue that is
 * loaded from shared preferences at construction. An observer registered on the main thread writes
 * each new value of that queue back to preferences and refreshes the list, and getInstance hands
 * out one shared instance.
 */
package com.bytedance.applog.devtools

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import kotlin.math.min
import org.json.JSONObject

class EventLogViewModel : ViewModel() {
    @Synchronized
    fun addEvent(e: LogEntry) {
        var isUpdate = false
        // An entry no newer than the latest seen time is treated as a possible update: if a cached
        // entry has the same id, its progress and JSON are copied in place and nothing is
        // appended; if no id matches, it falls through and is appended like a new one.
        if (events.isNotEmpty() && e.timeMillis <= lastEventTime) {
            // event updated
            events.firstOrNull { it.id == e.id }?.apply {
                progress = e.progress
                json = e.json
                jsonText = e.jsonText
                // The cached entry's app id is filled only while it is still empty, and the
                // parameter count is recomputed only when a non-empty id is copied over.
                if (getNonEmptyAppId().isNullOrEmpty()) {
                    val id = e.getNonEmptyAppId()
                    if (!id.isNullOrEmpty()) {
                        this.appId = id
                        this.computeParamCount()
                    }
                }
                isUpdate = true
            }
        }
        if (isUpdate.not()) {
            val eventTime = e.timeMillis
            // lastEventTime only moves forward, so an older entry appended here leaves it
            // unchanged.
            if (eventTime > lastEventTime) {
                lastEventTime = eventTime
            }
            events.add(e)
            // Oldest entries are dropped from the front until the cache fits; firstIndex shifts
            // with them so it keeps pointing at the same entry, e.g. firstIndex 3 with one entry
            // dropped becomes 2.
            while (events.size > DevToolsConfig.cacheEventMaxNum) {
                events.removeAt(0)
                // the first visible index never goes below the list start
                if (firstIndex > 0) {
                    firstIndex -= 1
                }
            }
            // recentEvents keeps only the 20 newest appended entries; poll drops the head, which
            // is the oldest.
            recentEvents.add(e)
            if (recentEvents.size > 20) {
                recentEvents.poll()
            }
        }

        // Runs for updates too, since a changed progress or JSON can change whether the entry
        // passes the filters.
        refreshFilteredEvents()
    }

    /**
     * Returns true when the entry should be hidden; checks run in the order app id, ignore rules,
     * type, search text, status, remote status, and the first one that fails decides.
     */
    private fun isFiltered(n: LogEntry): Boolean {
        if (appIdFilter.isNotEmpty()) {
            if (n.getNonEmptyAppId() != appIdFilter) {
                return true
            }
        }
        // A rule with an id matches only that entry; its name is consulted only when the id is
        // empty, and then matches any event of that name case-insensitively.
        ignoredEvents.value?.forEach {
            if (it.id.isNotEmpty()) {
                if (TextUtils.equals(it.id, n.id)) {
                    // 已忽略指定ID的事件
                    return true
                }
            } else if (it.name.isNotEmpty()) {
                if (it.name.equals(n.eventName, true)) {
                    // 已忽略所有同名事件
                    return true
                }
            }
        }

        if (typeFilter.isNotEmpty()) {
            // Besides plain type names, three pseudo types narrow EVENT_V3 entries by their
            // upper-cased name: EVENT_V3_0 keeps names outside RESERVED_EVENT_NAMES, EVENT_V3_1
            // keeps names inside it, and EVENT_V3_2 keeps names in PAGE_EVENT_NAMES; any other
            // value must equal the entry type exactly.
            when (typeFilter) {
                "EVENT_V3_0" -> {
                    if (n.type != "EVENT_V3") {
                        return true
                    }
                    if (DevToolsUtils.RESERVED_EVENT_NAMES.contains(
                            n.eventName.uppercase()
                        )
                    ) {
                        return true
                    }
                }
                "EVENT_V3_2" -> {
                    if (n.type != "EVENT_V3") {
                        return true
                    }
                    if (!DevToolsUtils.PAGE_EVENT_NAMES.contains(
                            n.eventName.uppercase()
                        )
                    ) {
                        return true
                    }
                }
                "EVENT_V3_1" -> {
                    if (n.type != "EVENT_V3") {
                        return true
                    }
                    if (!DevToolsUtils.RESERVED_EVENT_NAMES.contains(
                            n.eventName.uppercase()
                        )
                    ) {
                        return true
                    }
                }
                else -> {
                    if (n.type != typeFilter) {
                        return true
                    }
                }
            }
        }

        // full search
        if (searchText.isNotEmpty()) {
            // Lower-cased with the same default locale that matchesKeywords applies to the text,
            // so both sides of the substring check match in case.
            val keywords = searchText.lowercase(Locale.getDefault())
            // Every scope returns from here, so a non-empty search text decides the result on its
            // own.
            return when (filterScope) {
                EventFilterScope.ALL -> {
                    val eqName = matchesKeywords(n.eventName, keywords)
                    // With ALL scope, any one space-separated keyword found in the name or in the
                    // JSON text keeps the entry, e.g. "click page" keeps an event named page_view.
                    val eqContent = matchesKeywords(n.jsonText, keywords)
                    !(eqName || eqContent)
                }
                EventFilterScope.NAME -> {
                    if (matchesKeywords(n.eventName, keywords)) {
                        false
                    } else {
                        // When no keyword matches the name, the whole search text is tried as a
                        // case-insensitive regex against the name; a pattern that does not compile
                        // hides the entry, and any other failure is reported as an sdk_error event
                        // and also hides it.
                        try {
                            val p = Pattern.compile(keywords, Pattern.CASE_INSENSITIVE)
                            val eqName = p.matcher(n.eventName).find()
                            !eqName
                        } catch (e: PatternSyntaxException) {
                            true
                        } catch (e: Throwable) {
                            val event = EventBuilder("sdk_error")
                            event.params.put("from", "event_filter")
                            event.put("message", e.message).report()
                            true
                        }
                    }
                }
            }
        }

        // Reached only with an empty search text; statusFilter is compared with the EventStatus
        // ordinal and remoteStatusFilter with priority, and -1 turns either check off.
        if (statusFilter != -1) {
            if (n.progress.ordinal != statusFilter) {
                return true
            }
        }
        if (remoteStatusFilter != -1) {
            if (n.priority != remoteStatusFilter) {
                return true
            }
        }

        return false
    }

    /**
     * Index into events where the visible list starts; entries before it are skipped by
     * refreshFilteredEvents.
     */
    var firstIndex = 0
    /**
     * Highest timeMillis appended so far; addEvent compares against it to tell updates from new
     * entries.
     */
    private var lastEventTime = 0L

    val events = CopyOnWriteArrayList<LogEntry>()
    val recentEvents = ConcurrentLinkedQueue<LogEntry>()
    val typeOptions = MutableLiveData<List<String>>()
    val nameOptions = MutableLiveData<List<String>>()
    val idOptions = MutableLiveData<List<String>>()
    val filteredEvents = MutableLiveData<List<LogEntry>>()
    val ignoredEvents = MutableLiveData<ConcurrentLinkedQueue<IgnoredEvent>>()
    val sourceOptions = MutableLiveData<List<String>>()
    var typeFilter: String = ""
    var searchText: String = ""
    var sortOrder: SortOrder = SortOrder.DESC
    var filterScope: EventFilterScope = EventFilterScope.ALL
    var appIdFilter: String = ""
    var statusFilter = -1
    var remoteStatusFilter = -1

    /**
     * Collects entries from firstIndex onward that pass isFiltered, sorts them oldest first by
     * timeMillis and reverses them for DESC; postValue lets this run off the main thread, and
     * observers get the latest posted list.
     */
    fun refreshFilteredEvents() {
        val res = ArrayList<LogEntry>()
        val itemCount = events.size
        val startIndex = firstIndex
        for (i in startIndex until itemCount) {
            val n = events[i]
            if (isFiltered(n)) {
                continue
            }
            res.add(n)
        }
        if (res.size > 1) {
            res.sortWith(Comparator { lhs, rhs ->
                compareValues(lhs.timeMillis, rhs.timeMillis)
            })
        }
        if (sortOrder == SortOrder.DESC) {
            res.reverse()
        }
        filteredEvents.postValue(res)
    }

    @Synchronized
    fun updateUploadStatus(ids: Iterable<String>, status: String) {
        events.forEach {
            if (ids.contains(it.id)) {
                if (status == "success") {
                    it.progress = EventStatus.UPLOADED
                } else {
                    it.progress = EventStatus.UPLOAD_FAILED
                }
            }
        }

        refreshFilteredEvents()
    }

    fun updateSearchText(text: String) {
        searchText = text
        refreshFilteredEvents()
    }

    /**
     * True when any non-empty space-separated keyword is a substring of the lower-cased text;
     * repeated or leading spaces yield empty keywords, which are skipped.
     */
    private fun matchesKeywords(text: String, keywords: String): Boolean {
        val t = text.lowercase(Locale.getDefault())
        val ks = keywords.split(" ")
        for (k in ks) {
            if (k.isNotEmpty() && t.contains(k)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns up to limit entries, newest first, as a view over a fresh copy of the queue.
     */
    fun getRecentEvents(limit: Int): MutableList<LogEntry> {
        val res = ArrayList<LogEntry>()
        res.addAll(recentEvents)
        res.reverse()
        return res.subList(0, min(limit, res.size))
    }

    @Synchronized
    fun addIgnoredEvent(e: IgnoredEvent) {
        // The current queue is changed in place and posted again; an event equal to one already
        // listed is not added twice.
        val newList = ignoredEvents.value ?: ConcurrentLinkedQueue()
        if (!newList.contains(e)) {
            newList.add(e)
        }
        ignoredEvents.postValue(newList)
    }

    @Synchronized
    fun removeIgnoredEvent(e: IgnoredEvent) {
        // Posts a new queue holding every other rule, so observers receive a different object from
        // the one they had.
        val newList = ConcurrentLinkedQueue<IgnoredEvent>()
        val currentList = ignoredEvents.value
        // Also removed in place: a second call before the post is delivered builds on this one.
        currentList?.remove(e)
        val res = ArrayList<IgnoredEvent>()
        currentList?.forEach {
            if (e != it) {
                res.add(it)
            }
        }
        newList.addAll(res)
        ignoredEvents.postValue(newList)
    }

    private fun loadIgnoredEvents() {
        // Each stored string is parsed as a JSON object, and missing keys become empty strings
        // through optString; with no preferences available, an empty queue is posted.
        val s = LocalStore.prefs?.getStringSet("\$ignored_events", mutableSetOf()) ?: mutableSetOf()
        val res = ConcurrentLinkedQueue<IgnoredEvent>()
        for (item in s) {
            val o = JSONObject(item)
            res.add(IgnoredEvent(
                o.optString("type"),
                o.optString("id"),
                o.optString("name")
            ))
        }
        ignoredEvents.postValue(res)
    }

    /**
     * Saves each new value under the key loadIgnoredEvents reads, as the strings of its entries,
     * then re-filters the event list so the change shows at once.
     */
    class IgnoredEventsObserver(private val vm: EventLogViewModel) : Observer<ConcurrentLinkedQueue<IgnoredEvent>> {
        override fun onChanged(t: ConcurrentLinkedQueue<IgnoredEvent>) {
            val values = t.map { it.toString() }
            val set = LocalStore.prefs?.edit()
            set?.apply {
                putStringSet("\$ignored_events", values.toSet())
                apply()
            }
            vm.refreshFilteredEvents()
        }
    }

    companion object {
        @JvmField
        var instance: EventLogViewModel? = null

        /**
         * Creates the shared instance on first call; synchronized so concurrent first calls get
         * the same object.
         */
        @Synchronized
        fun getInstance(): EventLogViewModel {
            if (instance == null) {
                instance = EventLogViewModel()
            }
            return instance!!
        }
    }

    /**
     * Loading posts the saved rules; the observer is added on the main thread, as
     * LiveData.observeForever requires, and it then also receives the loaded value.
     */
    init {
        loadIgnoredEvents()
        DevToolsUtils.postToMainThread {
            ignoredEvents.observeForever(IgnoredEventsObserver(this))
        }
    }
}
