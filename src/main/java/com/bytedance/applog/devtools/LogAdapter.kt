/*
 * Shows log records as rows of message, time and level, with the level text colored by its number.
 * Clicking a row opens a detail dialog over the record's text and offers to copy it. When a JSON
 * object can be cut out of that text, the dialog also offers a JSON view. The click is then
 * reported through DevToolsAnalytics.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.log.LogInfo
import org.json.JSONObject

internal class LogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list does not refresh the view, so the caller must notify the adapter.
     */
    var logs: List<LogInfo> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LogViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.applog_devtools_fragment_log_item,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only creates LogViewHolder, so this cast holds.
        holder as LogViewHolder
        val info = logs[position]
        holder.messageView.text = info.message
        holder.timeView.text = info.timeString
        holder.levelView.text = info.levelString
        when (info.level) {
            1 -> holder.levelView.setTextColor(Color.parseColor("#4E5969"))
            2 -> holder.levelView.setTextColor(Color.parseColor("#009A29"))
            3 -> holder.levelView.setTextColor(Color.parseColor("#FF7D00"))
            4 -> holder.levelView.setTextColor(Color.parseColor("#CB2634"))
            5 -> holder.levelView.setTextColor(Color.parseColor("#F76560"))
        }
        // A new listener is set on every bind so that it captures this row's record.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val json = info.toString()
                // The JSON runs from the first "{" to the last "}". For example, "[net]
                // {"code":0}" gives {"code":0}, and a parse failure leaves the object null.
                val startIndex = json.indexOf("{")
                val endIndex = json.lastIndexOf("}")
                var jsonObject: JSONObject? = null
                if (startIndex > 0 && endIndex > 0) {
                    val jsonText = json.substring(startIndex, endIndex + 1)
                    jsonObject = runCatching {
                        JSONObject(jsonText)
                    }.getOrNull()
                }
                // A throwable's stack trace is appended unless the text already contains one.
                var content = when (val t = info.throwable) {
                    null -> json
                    else -> {
                        if (json.contains("stacktrace:"))
                            json
                        else
                            json + "\nstacktrace: ${DevToolsUtils.stackTraceToString(t)}"
                    }
                }
                // Breaking after each "] " puts bracketed prefixes in their own paragraphs, for
                // display only. Copy uses the unchanged text and needs the dialog's activity
                // reference to be set and alive.
                DevToolsDialog.factory.showDialog("日志详情",
                    content.replace("] ","] \r\n\r\n"),
                    "复制",
                    "关闭",
                    onOkListener = object : View.OnClickListener {
                        override fun onClick(v: View) {
                            DevToolsUtils.copyToClipboard(
                                DevToolsDialog.activityRef!!.get()!!,
                                json,
                                "日志已复制"
                            )
                        }
                    },
                    onCancelListener = null,
                    otherText = jsonObject?.let { "查看JSON" },
                    onOtherListener = object : View.OnClickListener {
                        override fun onClick(view: View) {
                            jsonObject?.let { DevToolsDialog.factory.showJsonDialog(it) }
                        }
                    }
                )
                val params: JSONObject = JSONObject()
                params.put("log", json)
                DevToolsAnalytics.trackEvent("devtools_click_log", params)
            }
        })
    }

    override fun getItemCount(): Int {
        return logs.size
    }

    /**
     * Views are looked up once per holder and reused on every rebind.
     */
    class LogViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val messageView: TextView = itemView.findViewById(R.id.message)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val levelView: TextView = itemView.findViewById(R.id.level)
    }
}
