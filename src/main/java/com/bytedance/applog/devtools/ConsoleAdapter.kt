/*
 * Binds a fixed list of DevToolsPage entries to console rows, one row per page. Binding attaches
 * each page to a context the first time it is shown, and a tap dismisses open dialogs, opens the
 * page and reports a click event. refreshItem lets callers redraw one page's row from any thread.
 */
package com.bytedance.applog.devtools

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ConsoleAdapter(private val items: List<DevToolsPage>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.applog_devtools_fragment_console_item, parent, false
        )
        return ConsoleViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val consoleItem = holder as ConsoleViewHolder
        val item = items[position]
        consoleItem.icon.setImageResource(item.iconResId)
        consoleItem.titleView.text = item.title
        // Cleared first because holders are recycled; without it a row with no tip would keep the
        // tip of the page previously bound to it.
        consoleItem.tipView.text = ""
        if (!TextUtils.isEmpty(item.tip)) {
            consoleItem.tipView.text = item.tip
        }
        consoleItem.root.setOnClickListener { v: View ->
            DevToolsDialog.dismissAll()
            item.onCreateView(v)
            // The reported position is the one captured when this row was bound.
            EventBuilder("click_console_item")
                .put("position", position)
                .put("text", item.title)
                .report()
        }
        val ctx = consoleItem.root.context
        item?.let {
            // The attached flag makes onAttach run once per page even though rows are bound many
            // times.
            if (!it.attached) {
                it.context = ctx
                it.onAttach()
                it.attached = true
            }
            // The badge shows only while the page's shown flag is true.
            consoleItem.badgeView.visibility = if (it.shown) View.VISIBLE else View.GONE
        }
    }

    fun refreshItem(item: DevToolsPage) {
        val index = items.indexOf(item)
        // Pages not in the list are ignored.
        if (index < 0) {
            return
        }
        // Posting to the main looper lets this be called from background threads, since adapter
        // notifications belong on the UI thread.
        Handler(Looper.getMainLooper()).post(object : Runnable {
            override fun run() {
                notifyItemChanged(index)
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class ConsoleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root: View
        val icon: ImageView
        val titleView: TextView
        val tipView: TextView
        val badgeView: View

        init {
            this.root = view
            this.icon = view.findViewById(R.id.icon)
            this.titleView = view.findViewById(R.id.title)
            this.tipView = view.findViewById(R.id.tip)
            this.badgeView = view.findViewById(R.id.badge_error)
        }
    }
}
