/*
 * Floating panel listing the current app's event names with their counts and summed JSON length,
 * narrowed by a keyword box. Binding the view registers an app id observer, which, once an app id
 * is set, subscribes the event list observer. That observer rebuilds the stats, hands them to
 * EventStatAdapter and puts the row count in the title. onPop removes both observers, so updates
 * continue until the panel is popped.
 */
package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EventStatisticPage : FloatingPanel(
    R.layout.applog_devtools_event_statistic,
    "事件统计"
) {
    private val adapter = EventStatAdapter()

    /**
     * Returns true for every editor action, so the keyboard action counts as handled.
     */
    object NoOpEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(
            view: TextView?,
            actionId: Int,
            event: KeyEvent?
        ): Boolean {
            return true
        }
    }

    private val appIdObserver = Observer<String?> {
        it ?: return@Observer
        // Adding an observer that is already observing forever is a no-op in LiveData, so later
        // app id changes do not subscribe it twice.
        EventLogViewModel.getInstance().filteredEvents.observeForever(eventListObserver)
    }

    private val eventListObserver = Observer<List<LogEntry>> { logs ->
        // 1. 按照 appId 过滤
        val filteredByAppId = logs.filter {
            // Entries without a non-empty app id never match and are left out.
            it.getNonEmptyAppId() != null && it.getNonEmptyAppId() == AppState.currentAppId.value
        }

        // 2. 对 eventName 分组统计 count
        val eventGroups = filteredByAppId.groupBy { it.eventName }

        // 3. 统计数量与总体量
        val statItems = eventGroups.map { (eventName, logsGroup) ->
            // AppLog 中事件体量可以使用 JSON 字符串的长度来近似
            val count = logsGroup.size
            val totalSize = logsGroup.sumOf {
                it.json.toString().length.toLong()
            }
            // Events with a null name form one group and are listed under an empty name.
            EventStatItem(eventName ?: "", count, totalSize)
        }

        // 4. 刷新适配器列表
        val sortedItems = statItems.sortedBy { it.count }.reversed()
        adapter.items = sortedItems
        adapter.applyFilter()
        updateTitle("事件统计 x${sortedItems.size}")
    }

    override fun bindView(view: View) {
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(view.context)
        view.findViewById<EditText>(R.id.keyword).run {
            setOnEditorActionListener(NoOpEditorActionListener)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    s ?: return
                    adapter.keyword = s.toString()
                    adapter.applyFilter()
                }
            })
        }
        // Registered last, after the adapter and keyword box are set up, so the first stats land
        // in a ready list.
        AppState.currentAppId.observeForever(appIdObserver)
    }

    override fun onPop() {
        AppState.currentAppId.removeObserver(appIdObserver)
        val viewModel = EventLogViewModel.getInstance()
        viewModel.filteredEvents.removeObserver(eventListObserver)
    }
}
