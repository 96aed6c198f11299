/*
 * Renders LogEntry rows in a RecyclerView. onCreateViewHolder inflates the row layout and caches
 * its views in EventViewHolder, and onBindViewHolder fills the title, summary line, background and
 * status icon from the entry, then wires the row and more-button clicks. The row click opens a
 * JSON detail dialog. The more button opens a titled dialog whose actions are the two private
 * ClickListener classes plus an inline one, and every click path reports through EventBuilder.
 * items has a plain setter, so whoever replaces it must also notify the adapter.
 */
package com.bytedance.applog.devtools

import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import java.util.Locale

/**
 * Binds LogEntry items into event rows. When filterInput is set, "show only same-name events"
 * writes into it; otherwise it sets the search text on the view model directly.
 */
internal class EventListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var filterInput: EditText? = null

    var items: List<LogEntry> = mutableListOf()

    /**
     * Holders are reused, so each bind sets every view property it touches.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val eventViewHolder = holder as EventViewHolder
        val data = items[position]
        val titleText = eventViewHolder.nameText
        val titleSpan = SpannableStringBuilder()
        // Below Lollipop the title span stays empty, so the row shows no name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val eventName = kotlin.run<String> {
                // A TRACE entry with a non-empty metrics_category is titled from it, with
                // metrics_name added after a colon when present; otherwise it falls through to the
                // checks below.
                if (data.type == "TRACE") {
                    val params = data.json.optJSONObject("params")
                    if (params != null) {
                        val metricsCategory = params.optString("metrics_category", "")
                        val metricsName = params.optString("metrics_name", "")
                        if (metricsCategory.isNotEmpty()) {
                            return@run if (metricsName.isNotEmpty()) {
                                "AppLog监控 / $metricsCategory:$metricsName"
                            } else {
                                "AppLog监控 / $metricsCategory"
                            }
                        }
                    }
                }
                // Page events (BAV2B_PAGE in any letter case) get an enter or exit label built
                // from params; other events, or a page event without params, use the display name.
                val eventName = data.eventName.uppercase(Locale.ROOT)
                val params = if (eventName == "BAV2B_PAGE") data.json.optJSONObject("params") else null
                if (params != null) {
                    val builder = StringBuilder("")
                    val duration = params.optInt("duration", 0)
                    // A positive duration marks a page exit; zero or a missing value marks a page
                    // entry.
                    val action = if (duration > 0) {
                        "页面退出:"
                    } else {
                        "页面进入:"
                    }
                    builder.append(action)
                    // The title falls back from page_title to page_path to page_key to the raw
                    // event name.
                    val pageTitle = params.optString(
                        "page_title",
                        params.optString("page_path", params.optString("page_key", data.eventName))
                    )
                    builder.append(pageTitle)
                    val durationLong = params.optLong("duration", 0L)
                    if (durationLong > 0) {
                        // Milliseconds round up to whole seconds: 1500 gives 2s and 1000 gives 1s.
                        builder.append(" (停留" + kotlin.math.ceil(durationLong / 1000.0).toInt() + "s)")
                    }
                    return@run builder.toString()
                }
                // Shows only the event name when the display name equals it, otherwise "display /
                // name".
                return@run if (data.getDisplayName() == data.eventName) data.eventName else "${data.getDisplayName()} / ${data.eventName}"
            }
            // Title colour is success for UPLOADED, error for UPLOAD_FAILED and black for any
            // other status.
            titleSpan.append(
                eventName, ForegroundColorSpan(
                    when (data.progress) {
                        EventStatus.UPLOADED -> DevToolsUtils.SUCCESS_COLOR
                        EventStatus.UPLOAD_FAILED -> DevToolsUtils.ERROR_COLOR
                        else -> DevToolsUtils.BLACK_COLOR
                    }
                ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        titleText.text = titleSpan

        val timeMillis = data.timeMillis
        // A zero or negative timestamp is shown as "--".
        val time = if (timeMillis > 0) {
            data.dateFormatter.get()?.format(Date(data.timeMillis))
        } else {
            "--"
        }
        // Entries without tea_event_index show 0.
        val index = data.json.optInt("tea_event_index", 0)
        val progress = data.progress.toString()
        // Maps the raw type to a short label; any unlisted type shows "--".
        val typeDisplay = when (data.type) {
            "EVENT_V3" -> "V3"
            "EVENT_V1" -> "V1"
            "LOG_DATA" -> "MISC"
            "PROFILE" -> "用户属性"
            "LAUNCH" -> "LAUNCH"
            "TERMINATE" -> "TERMINATE"
            "TRACE" -> "埋点监控"
            else -> "--"
        }
        val desc = SpannableStringBuilder("$time  |  $index  |  $typeDisplay  |  $progress ")
        // The warning count segment is added only when paramCount is positive and only on Lollipop
        // or later.
        if (data.paramCount > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            desc.append(" | ")
            desc.append(
                " ${data.paramCount}警告 ", ForegroundColorSpan(
                    DevToolsUtils.WARNING_COLOR
                ), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        eventViewHolder.extraText.text = desc

        // Resets the background and icon first, so a recycled holder does not keep the previous
        // row's success or fail look.
        eventViewHolder.container.setBackgroundResource(R.drawable.applog_devtools_info_item_bg)
        eventViewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_info_item_bg_grey)
        // DB_SAVED and PACKED share the database icon; only UPLOADED and UPLOAD_FAILED also change
        // the background.
        when (data.progress) {
            EventStatus.DB_SAVED,
            EventStatus.PACKED -> {
                eventViewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_event_db_icon)
            }

            EventStatus.UPLOADED -> {
                eventViewHolder.container.setBackgroundResource(R.drawable.applog_devtools_info_item_bg_success)
                eventViewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_event_success_icon)
            }

            EventStatus.UPLOAD_FAILED -> {
                eventViewHolder.container.setBackgroundResource(R.drawable.applog_devtools_info_item_bg_fail)
                eventViewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_icon_error)
            }

            else -> {
                eventViewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_event_receive_icon)
            }
        }
        // The dialog gets the entry's own app id, else the current app id, else an empty string;
        // the name is then added to search history and click_event is reported.
        eventViewHolder.root.setOnClickListener {
            val event = items[position]

            val appId = event.getNonEmptyAppId() ?: AppState.currentAppId.value ?: ""
            DevToolsDialog.show(
                EventJsonDialog(appId, event)
            )
            SearchHistory.addHistory(event.eventName)
            EventBuilder("click_event").put("event", event.eventName)
                .put("alias", event.getDisplayName()).report()
        }
        // Reports long_click_event, then offers ignore, show-only and copy actions in a titled
        // dialog.
        eventViewHolder.moreButton.setOnClickListener {
            val data = items[position]
            EventBuilder("long_click_event").put("event", data.eventName)
                .put("alias", data.getDisplayName())
                .report()
            // linkedMapOf keeps the three actions in insertion order.
            val actions = linkedMapOf(
                Pair("过滤（不显示）同名事件", IgnoreEventAction(data, it)),
                Pair("仅显示同名事件", object : ClickListener {
                    override fun onClick() {
                        // filterInput is read at click time, so a value set after binding is still
                        // used.
                        val input = filterInput
                        if (input != null) {
                            input.setText(data.eventName)
                        } else {
                            EventLogViewModel.getInstance().updateSearchText(data.eventName)
                        }
                        EventBuilder("filter_event").put(
                            "event",
                            data.eventName
                        ).put("from", "event_frag_more_operation").report()
                        Toast.makeText(it.context, "仅显示事件：${data.eventName}", Toast.LENGTH_SHORT).show()
                    }
                }),
                Pair("复制内容", CopyEventAction(it, data))
            )
            DevToolsDialog.show(
                TitledButtonDialog("更多操作", actions)
            )
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Inflates without attaching, because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.applog_devtools_fragment_event_item_v2,
            parent, false
        )
        return EventViewHolder(view)
    }

    /**
     * Looks the row views up once per inflated layout, so binds skip repeated findViewById calls.
     */
    class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var root = itemView
        var container: View = itemView.findViewById(R.id.container)
        var statusIcon = itemView.findViewById<ImageView>(R.id.status_icon)
        var nameText = itemView.findViewById<TextView>(R.id.name)
        var extraText = itemView.findViewById<TextView>(R.id.extra_text)
        var moreButton = itemView.findViewById<RelativeLayout>(R.id.btn_more)
    }

    // 过滤动作
    private class IgnoreEventAction(val event: LogEntry, val view: View) : ClickListener {
        /**
         * Adds an IgnoredEvent built from the type, an empty string and the name to the view
         * model, reports ignore_event with flag ignore_name, then confirms with a toast.
         */
        override fun onClick() {
            EventLogViewModel.getInstance().addIgnoredEvent(
                IgnoredEvent(
                    event.type,
                    "",
                    event.eventName
                )
            )
            EventBuilder("ignore_event").put("event", event.eventName)
                .put("flag", "ignore_name").report()
            Toast.makeText(
                view.context,
                "已过滤全部事件：${event.eventName}", Toast.LENGTH_SHORT
            ).show()
        }
    }

    // 复制事件内容
    private class CopyEventAction(val view: View, val event: LogEntry) : ClickListener {
        /**
         * Copies the entry's jsonText to the clipboard and shows the given confirmation text.
         */
        override fun onClick() {
            DevToolsUtils.copyToClipboard(
                view.context,
                event.jsonText, "事件内容已复制"
            )
        }
    }
}
