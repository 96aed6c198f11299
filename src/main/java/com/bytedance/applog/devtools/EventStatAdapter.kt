/*
 * Shows per-event statistics in a RecyclerView. The owner sets items and keyword, then calls
 * applyFilter, which rebuilds filteredItems and redraws the whole list. Each row binds from
 * filteredItems and shows a 1-based rank, the name, the count and the total size scaled to B, KB
 * or MB. Its copy button puts the event name on the clipboard.
 */
package com.bytedance.applog.devtools

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.PointText

internal class EventStatAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Full data set. Replacing it does not change the list until applyFilter runs.
     */
    var items: List<EventStatItem> = mutableListOf()
    var filteredItems: MutableList<EventStatItem> = mutableListOf()
    /**
     * An empty keyword matches every item. Otherwise an item matches when its name contains the
     * keyword as a case-sensitive substring.
     */
    var keyword = ""

    fun applyFilter() {
        filteredItems.clear()
        filteredItems.addAll(items.filter { item ->
            TextUtils.isEmpty(keyword) || item.name.contains(keyword)
        })
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflate =
            LayoutInflater.from(parent.context).inflate(R.layout.applog_devtools_event_statistic_item,
                parent, false)
        return StatisticViewHolder(inflate)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = holder as StatisticViewHolder
        val statisticItem = filteredItems[position]
        // Rank follows the position in the filtered list, so rows are renumbered after each
        // filter.
        vh.rankView.text = (position + 1).toString()
        vh.nameView.text = statisticItem.name
        vh.countView.setText("总次数：${statisticItem.count}次")
        // Above 1048576 the size shows in MB, above 1024 in KB, otherwise in plain bytes. For
        // example, 1536 gives 1.50KB and 3145728 gives 3.00MB. String.format uses the default
        // locale, so the decimal separator can be a comma.
        if(statisticItem.totalLength > 1024 * 1024) {
            vh.sizeView.setText("总大小：${String.format("%.2f", (statisticItem.totalLength / 1024 / 1024.0))}MB")
        } else if(statisticItem.totalLength > 1024) {
            vh.sizeView.setText("总大小：${String.format("%.2f", (statisticItem.totalLength / 1024.0))}KB")
        } else {
            vh.sizeView.setText("总大小：${statisticItem.totalLength}B")
        }
        // A new listener is made on each bind and captures the current item, so a recycled row
        // copies the name it now shows.
        vh.copyButton.setOnClickListener(CopyClickListener(statisticItem, vh))
    }


    override fun getItemCount(): Int {
        return filteredItems.size
    }

    private class StatisticViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rankView = itemView.findViewById<TextView>(R.id.rank_idx)
        val nameView = itemView.findViewById<TextView>(R.id.name)
        val countView = itemView.findViewById<PointText>(R.id.total_count)
        val sizeView = itemView.findViewById<PointText>(R.id.total_size)
        val copyButton = itemView.findViewById<ImageView>(R.id.copy_btn)

        /**
         * Placeholder texts for a freshly created row until it is bound.
         */
        init {
            countView.setText("总次数：0次")
            sizeView.setText("总大小：0B")
        }
    }

    private class CopyClickListener(private val item: EventStatItem,
                                    private val holder: StatisticViewHolder) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val itemView = holder.itemView
            val context = itemView.context
            DevToolsUtils.copyToClipboard(context, item.name, "已复制埋点名称")
        }
    }
}
