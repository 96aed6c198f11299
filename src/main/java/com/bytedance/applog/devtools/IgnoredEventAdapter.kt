/*
 * Shows the ignore rules in a RecyclerView list, each row with its name, a tag marking it as
 * reserved or custom, and a remove button. The full list sits in items, but rows are bound only
 * from visibleItems, so applyKeywordFilter must run after either one changes. Tapping remove drops
 * the rule through the shared EventLogViewModel, reports the action and shows a toast.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.ColorTag
import com.bytedance.applog.devtools.ui.component.RoundedButton

class IgnoredEventAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items = mutableListOf<IgnoredEvent>()
    var visibleItems = mutableListOf<IgnoredEvent>()
    var keyword = ""

    fun applyKeywordFilter() {
        visibleItems.clear()
        // Keeps every item when keyword is empty; otherwise keeps those whose name contains it,
        // case-sensitively.
        visibleItems.addAll(items.filter {
            TextUtils.isEmpty(keyword) || it.name.contains(keyword)
        })
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as IgnoredEventViewHolder

        val item = visibleItems[position]

        if (item.id.isNotEmpty()) {
            // Shows only the last 5 characters of the id, or the whole id when it is shorter.
            holder.titleView.text = item.name + " [id=" + item.id.takeLast(5) + "]"
        } else {
            holder.titleView.text = item.name
        }

        // The tag's label and colors depend only on whether DevToolsUtils treats the name as
        // reserved.
        if (DevToolsUtils.isReservedEvent(item.name)) {
            holder.tagView.setText("预置事件")
            holder.tagView.setTextColor(Color.parseColor("#846BCE"))
            holder.tagView.setBackground(Color.parseColor("#F1ECFF"))
        } else {
            holder.tagView.setText("自定义事件")
            holder.tagView.setTextColor(Color.parseColor("#1664FF"))
            holder.tagView.setBackground(Color.parseColor("#2d1664ff"))
        }

        // A new listener on each bind ties the button to the item the recycled row now shows.
        holder.removeButton.setOnClickListener(RemoveIgnoredEventClickListener(item))
    }

    override fun getItemCount(): Int {
        return visibleItems.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return IgnoredEventViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.applog_devtools_ignored_event_item, parent, false)
        )
    }

    class RemoveIgnoredEventClickListener(private val item: IgnoredEvent) : View.OnClickListener {
        override fun onClick(v: View) {
            // The view model posts the new ignore list, and its observer saves the list and
            // re-filters the event log.
            EventLogViewModel.getInstance().removeIgnoredEvent(item)
            EventBuilder("ignore_event_remove")
                .put("event", item.name)
                .put("id", item.id)
                .put("type", item.type)
                .report()
            Toast.makeText(v.context, "已恢复事件：" + item.name, Toast.LENGTH_SHORT).show()
        }
    }

    class IgnoredEventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var titleView: TextView = itemView.findViewById(R.id.name)
        var tagView: ColorTag = itemView.findViewById(R.id.tag)
        var removeButton: RoundedButton = itemView.findViewById(R.id.remove_btn)
    }
}
