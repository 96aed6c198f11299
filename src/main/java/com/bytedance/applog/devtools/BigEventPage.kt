/*
 * Floating panel that lists log events whose serialized JSON is longer than a size threshold,
 * grouped by event name. bindView wires the list, the keyword box and the threshold row. It loads
 * the stored threshold and starts observing the current app id. Once an id arrives,
 * eventListObserver receives each filteredEvents update and rebuilds the adapter items and title.
 * onPop detaches both forever-observers.
 */
package com.bytedance.applog.devtools

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class BigEventPage : FloatingPanel(R.layout.applog_devtools_event_big_statistic, "大体积事件") {

    /**
     * Both update paths set a field on the adapter and then call applyFilter, so the keyword and
     * the item list stay applied together.
     */
    private val adapter = EventStatAdapter()
    /**
     * Default of 10 * 1024 = 10240, the same as the fallback read from LocalStore in bindView.
     */
    var minSizeBytes = 10 * 1024L

    /**
     * The list observer is registered only after a non-null app id, so no rows are built before an
     * app is selected.
     */
    val appIdObserver = Observer<String> {
        if (it != null) {
            EventLogViewModel.getInstance()
                .filteredEvents
                .observeForever(eventListObserver)
        }
    }

    val eventListObserver = Observer<List<LogEntry>> {
        // Size is the JSON string's character count, and the test is strict. With threshold 10240,
        // an entry of exactly 10240 characters is dropped. Entries of 12000 and 15000 named "a"
        // become one item ("a", 2, 27000).
        val eventItems = it.asSequence()
            .filter(SelectedAppFilter)
            .filter { item -> item.json.toString().length > minSizeBytes }
            .groupBy { item -> item.eventName }
            .map {
                // All entries with a null eventName fall into one group, shown under an empty
                // name.
                val name = it.key ?: ""
                val events = it.value
                val totalLength = events.sumOf { e -> e.json.toString().length.toLong() }
                EventStatItem(name, events.size, totalLength)
            }
            .sortedWith(TotalLengthComparator())
            .reversed()

        // The filter is reapplied after replacing items so the current keyword still narrows the
        // new list.
        adapter.items = eventItems
        adapter.applyFilter()
        // The count in the title is the number of name groups, not the number of events.
        updateTitle("大体积事件 x" + eventItems.size)
    }

    var minSizeText: TextView? = null

    override fun bindView(view: View) {
        minSizeText = view.findViewById(R.id.min_size)

        view.findViewById<RecyclerView>(R.id.list).apply {
            adapter = this@BigEventPage.adapter
            layoutManager = LinearLayoutManager(view.context)
        }

        view.findViewById<EditText>(R.id.keyword).apply {
            // IME actions are consumed, so pressing the action key does nothing beyond editing.
            setOnEditorActionListener(ConsumeEditorAction)
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                // Every edit refilters at once; a null Editable leaves the keyword unchanged.
                override fun afterTextChanged(s: Editable?) {
                    if (s != null) {
                        adapter.keyword = s.toString()
                        adapter.applyFilter()
                    }
                }
            })
        }

        // The stored value replaces the field default. The same key is written by the dialog
        // callback below.
        minSizeBytes = LocalStore.getLong(
            "big_event_size_filter_min",
            10240L
        )

        minSizeText?.text = DevToolsUtils.formatBytes(minSizeBytes)

        // observeForever is not tied to a lifecycle, so onPop must remove this observer.
        AppState.currentAppId.observeForever(appIdObserver)

        view.findViewById<LinearLayout>(R.id.min_size_message)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(clickedView: View) {
                    val callback = object : InputListener {
                        override fun onInput(text: String) {
                            // Input such as "2048" gives 2048. Empty or non-numeric text gives
                            // null, shows a toast, and changes nothing.
                            val newValue = text.toLongOrNull()
                            if (newValue == null) {
                                Toast.makeText(view.context, "输入为空或格式错误", Toast.LENGTH_SHORT).show()
                                return
                            }
                            DevToolsUtils.hideKeyboard()
                            // Entering the current value skips persisting, refreshing and
                            // reporting.
                            if (minSizeBytes != newValue) {
                                minSizeBytes = newValue
                                minSizeText?.text = DevToolsUtils.formatBytes(minSizeBytes)
                                LocalStore.putLong(
                                    "big_event_size_filter_min",
                                    newValue
                                )
                                // The threshold is a plain field and not LiveData, so the observer
                                // is re-run by hand on the current list to apply it.
                                eventListObserver.onChanged(EventLogViewModel.getInstance().filteredEvents.value!!)
                                Toast.makeText(view.context, "最小值已更新", Toast.LENGTH_SHORT).show()
                                EventBuilder("set_big_event_limit").apply {
                                    params.put("min_size_bytes", newValue)
                                }.report()
                            }
                        }
                    }
                    // The dialog can only be shown once a host is available
                    if (DevToolsDialog.activityRef != null) {
                        DevToolsDialog(EditTextDialog("请输入最小字节数", 1, callback)).show()
                    }
                }
            })
    }

    override fun onPop() {
        // Runs when the page is popped and detaches both observers.
        AppState.currentAppId.removeObserver(appIdObserver)
        EventLogViewModel.getInstance()
            .filteredEvents
            .removeObserver(eventListObserver)
    }

}
