/*
 * Shows the ignored events of the current app in a floating panel with a keyword search box.
 * bindView wires the list, sends each edited keyword to the adapter and refilters, then observes
 * the current app id. A non-null app id subscribes ignoredEventsObserver to the view model's
 * ignored events. Each update snapshots the queue into the adapter, refilters it and retitles the
 * panel. Both observers use observeForever, so onPop must remove them, or they keep this page
 * referenced.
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
import java.util.ArrayList
import java.util.concurrent.ConcurrentLinkedQueue

class EventFilterPage : FloatingPanel(
    R.layout.applog_devtools_event_statistic,
    "过滤事件列表",
) {

    // Consumes every editor action so the keyboard action does nothing
    object NoOpEditorActionListener : TextView.OnEditorActionListener {
        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            return true
        }
    }
    val eventAdapter = IgnoredEventAdapter()
    override fun bindView(view: View) {
        view.findViewById<RecyclerView>(R.id.list).run {
            adapter = eventAdapter
            layoutManager = LinearLayoutManager(view.context)
        }


        view.findViewById<EditText>(R.id.keyword).run {
            setOnEditorActionListener(NoOpEditorActionListener)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                // Filtering runs after every edit. A null Editable is skipped and leaves the
                // previous keyword in place.
                override fun afterTextChanged(s: Editable?) {
                    s?.toString()?.let {
                        eventAdapter.keyword = it
                        eventAdapter.applyKeywordFilter()
                    }
                }

            })
        }

        // This is registered last because LiveData delivers an already-set app id at once, which
        // can push events into eventAdapter right away.
        AppState.currentAppId.observeForever(appIdObserver)
    }

    /**
     * Runs when the page is popped: both observers are removed here. The ignored-events observer is
     * only added through appIdObserver when the app id is non-null.
     */
    override fun onPop() {
        AppState.currentAppId.removeObserver(appIdObserver)
        EventLogViewModel.getInstance().ignoredEvents.removeObserver(ignoredEventsObserver)
    }

    val appIdObserver = object : Observer<String?> {
        override fun onChanged(value: String?) {
            // Each non-null app id change adds ignoredEventsObserver again. LiveData ignores
            // re-adding the same observer instance.
            if (value != null) {
                EventLogViewModel.getInstance().ignoredEvents.observeForever(ignoredEventsObserver)
            }
        }
    }

    val ignoredEventsObserver = object : Observer<ConcurrentLinkedQueue<IgnoredEvent>> {
        override fun onChanged(value: ConcurrentLinkedQueue<IgnoredEvent>) {
            // Copies the concurrent queue into a plain list, so later changes to the queue do not
            // alter the adapter's items.
            val array = ArrayList<IgnoredEvent>()
            array.addAll(value)
            eventAdapter.items = array
            // Reapplied so that the new items respect the keyword already typed.
            eventAdapter.applyKeywordFilter()
            // The count is taken before keyword filtering, e.g. three ignored events give "过滤事件列表
            // x3".
            updateTitle("过滤事件列表 x${array.size}")
        }
    }
}
