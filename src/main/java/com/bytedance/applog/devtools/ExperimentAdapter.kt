/*
 * RecyclerView adapter for AB test experiments. The loading flag and items decide the rows. While
 * loading, or with no items, exactly one placeholder row is shown; otherwise there is one
 * ItemHolder row per experiment. Binding picks colours and status text from ExperimentStatus,
 * shows either the entered variant or the variant count, and toggles the view and mock tags. A row
 * click passes the experiment to the callback and tracks an analytics event. Callers set items and
 * loading directly, and nothing here notifies the RecyclerView.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.ColorTag
import com.bytedance.applog.devtools.ui.component.LoadingView
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import com.bytedance.applog.devtools.ui.component.PointText
import org.json.JSONObject

class ExperimentAdapter(val callback: AbInfoCallback?) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows index into this list by adapter position.
     */
    var items: List<AbTestExperiment> = mutableListOf()

    /**
     * Starts true, so a new adapter shows the loading row. Loading takes precedence over an empty
     * list.
     */
    var loading = true

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The single row shown while loading or when empty is the matching placeholder.
        if (viewType == LOADING) return PlaceholderHolder(LoadingView(parent.context))
        if (viewType == EMPTY) return PlaceholderHolder(PlaceholderView(parent.context))
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.applog_devtools_sub_ab_test_item, parent, false)
        return ItemHolder(view)
    }

    /**
     * Item rows use type 0. LOADING and EMPTY differ from it so onCreateViewHolder can pick the
     * matching placeholder.
     */
    override fun getItemViewType(position: Int) = if (loading) LOADING else if (items.isEmpty()) EMPTY else 0

    override fun getItemCount(): Int {
        // With loading false, 5 items give 5 rows, and 0 items give 1 empty row.
        return if (loading || items.isEmpty()) 1 else items.size
    }

    class PlaceholderHolder(view: View) : RecyclerView.ViewHolder(view)

    companion object {
        const val LOADING = 1
        const val EMPTY = 2
    }

    /**
     * Looks up the row's views once at creation, so binding only sets values.
     */
    class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {

        val root = view

        val nameText: TextView = view.findViewById(R.id.name)

        val hitTag: ColorTag = view.findViewById(R.id.hit_tag)

        val viewTag: ColorTag = view.findViewById(R.id.view_tag)

        val mockTag: ColorTag = view.findViewById(R.id.mock_tag)

        val configText: TextView = view.findViewById(R.id.config)

        val statusText: PointText = view.findViewById(R.id.status)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Placeholder rows have nothing to bind; every other row is an ItemHolder.
        if (holder !is ItemHolder) return
        val item = items[position]
        holder.nameText.text = item.name
        // Reset on every bind because a recycled row may still carry the ended colour from an END
        // experiment.
        holder.nameText.setTextColor(StatusColors.normal)
        // A non-empty currentVersion shows that variant and the hit tag. Otherwise the variant count is
        // shown.
        if (item.currentVersion != null && item.currentVersion!!.isNotEmpty()) {
            holder.configText.text = "进组变体：" + item.currentVersion
            holder.hitTag.visibility = View.VISIBLE
        } else {
            holder.configText.text = "变体数：" + item.versions.size
            holder.hitTag.visibility = View.GONE
        }
        // Same reset for the status text; only END overrides it below.
        holder.statusText.setTextColor(ThemeColors.primary)

        // A null viewTime counts as 0, so only a positive time shows the view tag.
        holder.viewTag.visibility = if ((item.viewTime ?: 0L) > 0L) {
            View.VISIBLE
        } else {
            View.GONE
        }

        holder.mockTag.visibility = if (item.modified) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Only END recolours the name and the status text. The other listed statuses set just the
        // point colour and label, and any other status changes nothing here.
        when (item.status) {
            ExperimentStatus.END -> {
                holder.nameText.setTextColor(StatusColors.ended)
                holder.statusText.setPointColor(StatusColors.ended)
                holder.statusText.setText("已结束")
                holder.statusText.setTextColor(StatusColors.ended)
            }
            ExperimentStatus.TO_SCHEDULE -> {
                holder.statusText.setPointColor(Color.parseColor("#FA9600"))
                holder.statusText.setText("待调度")
            }
            ExperimentStatus.DEBUG -> {
                holder.statusText.setPointColor(Color.parseColor("#FA9600"))
                holder.statusText.setText("调试中")
            }
            ExperimentStatus.RUNNING -> {
                holder.statusText.setPointColor(Color.parseColor("#4086FF"))
                var time = "-"
                if (item.endTime != null) {
                    // endTime is compared in seconds, matching now, which is milliseconds divided
                    // by 1000.
                    val endTime = item.endTime!!.toLong()
                    val now = System.currentTimeMillis() / 1000
                    if (now > endTime) {
                        time = "剩余0天"
                    } else {
                        // Integer division truncates, so 200000 seconds left gives 2 days. An end
                        // time already past shows 0 days.
                        val days = (endTime - now) / 24 / 60 / 60
                        time = "剩余" + days.toInt() + "天"
                    }
                }
                holder.statusText.setText("进行中 | " + time)
            }
            else -> {
            }
        }
        holder.root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The listener looks up items by the position captured at bind time.
                callback?.onAbInfoClick(items[position])

                val params = JSONObject()
                params.put("vid", items[position].id)
                params.put("name", items[position].name)
                DevToolsAnalytics.trackEvent("devtools_click_abconfig_item", params)
            }
        })
    }
}
