/*
 * Shows a list of event names in a RecyclerView that config can hide, aligns it to either side,
 * and reports its own height changes. The view inflates its layout into itself, and the inner
 * adapter holds a copy of the events passed to setData. setAlign changes both the adapter's row
 * gravity and this view's gravity in a FrameLayout parent. A global layout listener tells the
 * registered callback whenever the height differs from the last one seen.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class EntryEventsView(context: Context) : RelativeLayout(context) {
    private val rootLayout: RelativeLayout
    private val recyclerView: RecyclerView
    private val adapter = EventAdapter()

    private var heightChangeCallback: ValueCallback<Int>? = null
    private var lastHeight = 0

    init {
        // With a non-null root the inflater attaches the layout and returns that root, so
        // rootLayout is this view itself.
        rootLayout = inflate(context, R.layout.applog_devtools_entry_events, this) as RelativeLayout
        recyclerView = rootLayout.findViewById(R.id.list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(context)
        updateVisibility()
        // Runs on every layout pass of the tree but calls back only when this view's height
        // changes, starting from 0. Changes before a callback is set are recorded but not
        // replayed.
        recyclerView.viewTreeObserver.addOnGlobalLayoutListener {
            if (lastHeight != height) {
                lastHeight = height
                heightChangeCallback?.onReceiveValue(height)
            }
        }
    }

    fun updateVisibility() {
        // Only 1 shows the list; -1 (unset), 0 or any other value hides it.
        visibility =
            if (DevToolsConfig.floatingEventListVisible == 1) View.VISIBLE else View.GONE
    }

    fun setAlign(isLeft: Boolean) {
        adapter.alignLeft = isLeft
        adapter.notifyDataSetChanged()
        // Copies the list's size params into FrameLayout params and applies them to this view, so
        // the gravity takes effect only in a FrameLayout parent.
        val params: FrameLayout.LayoutParams = FrameLayout.LayoutParams(recyclerView.layoutParams)
        params.gravity = if (isLeft) Gravity.START else Gravity.END
        rootLayout.layoutParams = params
    }

    fun setData(events: List<LogEntry>) {
        // The adapter keeps its own list, so later changes to events do not reach it until setData
        // is called again.
        adapter.items.clear()
        adapter.items.addAll(events)
        adapter.notifyDataSetChanged()
    }

    fun setOnHeightChangeListener(cb: ValueCallback<Int>) {
        heightChangeCallback = cb
    }

    inner class EventAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items: MutableList<LogEntry> = mutableListOf()
        /**
         * Read at bind time; setAlign rebinds all rows, so a change shows at once.
         */
        var alignLeft: Boolean = true

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            holder as EventViewHolder
            val event = items[position]
            holder.textView.text = event.eventName
            (holder.itemView as RelativeLayout).gravity =
                if (alignLeft) Gravity.START else Gravity.END
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val itemView: RelativeLayout = LayoutInflater.from(parent.context)
                .inflate(R.layout.applog_devtools_entry_events_item, parent, false) as RelativeLayout
            // Full-width rows leave room for the gravity set in onBindViewHolder to move the text.
            itemView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            return EventViewHolder(itemView)
        }
    }

    inner class EventViewHolder(itemView: RelativeLayout) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView = itemView.findViewById(R.id.text)
    }
}
