/*
 * Lists captured network requests in a RecyclerView and opens a detail dialog when a row is
 * tapped. onBindViewHolder parses each Condition's url and formats its start time, duration,
 * method, body size and response status into the row's views. It then maps known paths from
 * NetworkFragment.urlPaths to a label. A tap shows NetworkDetailDialog for that Condition and
 * sends a devtools_click_net analytics event built from its fields. The dialog fills labelled
 * LinearLayout sections through addTextRow, whose rows copy their full value to the clipboard on a
 * long press.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.IconTextView
import org.json.JSONObject
import java.net.URL
import java.util.Date

class NetworkAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Backing list read by getItemCount and onBindViewHolder; assigning a new list makes no notify
     * call in this class.
     */
    var items: List<Condition> = ArrayList()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because the RecyclerView adds the view itself, while parent still
        // supplies the layout params.
        val v = inflater.inflate(R.layout.applog_devtools_fragment_network_item, parent, false)
        return NetworkViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as NetworkViewHolder
        val item = items[position]
        // A malformed url throws MalformedURLException here, and this method does not catch it.
        val url = URL(item.url)
        // The query is appended only when present: /a/b?x=1 shows /a/b?x=1, while /a/b shows /a/b.
        if (url.query != null && url.query.isNotEmpty()) {
            viewHolder.urlText.text = url.path + "?" + url.query
        } else {
            viewHolder.urlText.text = url.path
        }
        // The path is a fallback label that the urlPaths loop below replaces when a known path
        // matches.
        viewHolder.urlTypeText.text = url.path
        // A non-positive start time, or a null formatter returned by dateFormat.get(), shows --
        // instead.
        viewHolder.timeText.text =
            item.startTime.takeIf { it > 0 }?.let {
                item.dateFormat.get()?.format(
                    Date(
                        item.startTime
                    )
                )
            } ?: "--"
        // A duration needs both timestamps positive and the end not before the start. The
        // thresholds are strict: 90500 ms gives 1.51min, 1500 gives 1.5s, and exactly 1000 gives
        // 1000ms.
        viewHolder.timeTag.text.text =
            if (item.startTime > 0 && item.endTime > 0 && item.endTime >= item.startTime) {
                val duration = item.endTime - item.startTime
                when {
                    duration > 60000 -> {
                        String.format("%.2f", (duration / 60000.0)) + "min"
                    }
                    duration > 1000 -> {
                        String.format("%.1f", (duration / 1000.0)) + "s"
                    }
                    else -> {
                        duration.toString() + "ms"
                    }
                }
            } else {
                "--"
            }
        viewHolder.typeTag.text.text = item.method.name
        // GET rows hide the body size. Visibility is set in both branches because a recycled
        // holder keeps the previous row's state.
        if (item.method == HttpMethod.GET) {
            viewHolder.lengthTag.visibility = View.GONE
        } else {
            viewHolder.lengthTag.visibility = View.VISIBLE
            viewHolder.lengthTag.text.text = DevToolsUtils.formatBytes(item.bodyLength.toLong())
        }

        // A request still in flight shows no status icon and neutral colors. Otherwise any code
        // outside 200..299, such as 304, gets the error colors and icon.
        if (item.state == RequestState.REQUESTING) {
            viewHolder.statusCodeText.text = "请求中..."
            viewHolder.statusIcon.visibility = View.GONE
            viewHolder.urlTypeText.setTextColor(Color.parseColor("#999999"))
            viewHolder.statusCodeText.setTextColor(Color.parseColor("#999999"))
            viewHolder.itemView.setBackgroundResource(R.drawable.applog_devtools_info_item_bg_waiting)
        } else {
            viewHolder.statusCodeText.text = item.responseCode.toString()
            val status = item.responseCode
            if (status !in 200..299) {
                viewHolder.urlTypeText.setTextColor(Color.parseColor("#F53F3F"))
                viewHolder.statusCodeText.setTextColor(Color.parseColor("#F53F3F"))
                viewHolder.statusIcon.visibility = View.VISIBLE
                viewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_icon_error)
            } else {
                viewHolder.urlTypeText.setTextColor(Color.parseColor("#00B42A"))
                viewHolder.statusCodeText.setTextColor(Color.parseColor("#00AA2A"))
                viewHolder.statusIcon.visibility = View.VISIBLE
                viewHolder.statusIcon.setImageResource(R.drawable.applog_devtools_checked_icon)
            }
        }

        // Each url path is compared with every urlPaths value; if several keys share a path, the
        // last one iterated wins.
        for (key in NetworkFragment.urlPaths.keys) {
            val value = NetworkFragment.urlPaths[key]
            if (url.path == value) {
                viewHolder.urlTypeText.text = key
            }
        }

        // The handler reads items[position] at tap time, using the position captured when the row
        // was bound.
        viewHolder.itemView.setOnClickListener {
            val cond = items[position]
            DevToolsDialog.show(NetworkDetailDialog(cond))
            with(DevToolsAnalytics) {
                trackEvent("devtools_click_net", JSONObject().apply {
                    put("appId", cond.appId)
                    put("nid", cond.requestId)
                    put("url", cond.url)
                    put("requestHeader", cond.params)
                    put("requestDataSize", cond.bodyLength)
                    put("responseStatus", cond.responseCode)
                    put("responseHeader", cond.headerJson)
                    // responseDataSize is the character length of responseJson's string form, or 0
                    // when it is null.
                    put("responseDataSize", cond.responseJson?.toString()?.length ?: 0)
                    put("startTime", cond.startTime)
                    put("endTime", cond.endTime)
                    put("status", cond.state.toString())
                })
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up each child view once per inflated row, so rebinding reuses the same references.
     */
    class NetworkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val urlText: TextView = itemView.findViewById(R.id.url)
        val timeText: TextView = itemView.findViewById(R.id.time)
        val statusCodeText: TextView = itemView.findViewById(R.id.statusCode)
        val statusIcon: ImageView = itemView.findViewById(R.id.statusIcon)
        val urlTypeText: TextView = itemView.findViewById(R.id.url_type)
        val timeTag: IconTextView = itemView.findViewById(R.id.time_tag)
        val typeTag: IconTextView = itemView.findViewById(R.id.type_tag)
        val lengthTag: IconTextView = itemView.findViewById(R.id.length_tag)

    }

    /**
     * Detail page for one Condition; bindView fills each section from its request and response
     * data.
     */
    class NetworkDetailDialog(val network: Condition) :
        BaseDialogPage(R.layout.applog_devtools_dialog_network_detail) {

        override fun bindView(dialog: DevToolsDialog, view: View) {
            val lError: LinearLayout = view.findViewById(R.id.l_error)
            val lUrl: LinearLayout = view.findViewById(R.id.l_req_url)
            val lReqHeaders: LinearLayout = view.findViewById(R.id.l_req_headers)
            val lReqBody: LinearLayout = view.findViewById(R.id.l_req_body)
            val btnReqBodyJson: View = view.findViewById(R.id.btn_req_body_json)
            val lResHeaders: LinearLayout = view.findViewById(R.id.l_res_headers)
            val lResBody: LinearLayout = view.findViewById(R.id.l_res_body)
            val btnResBodyJson: View = view.findViewById(R.id.btn_res_body_json)

            addTextRow(lUrl, network.url)

            // Only POST shows a request body. Other methods, and a POST with a null body, hide the
            // JSON button.
            if (network.method == HttpMethod.POST) {
                if (network.requestBody != null) {
                    val requestBody = network.requestBody.toString()
                    // Bodies over 1024 chars show the first 1024 plus a hint. For a 1500-char
                    // body, 1024 are shown, a long press copies all 1500, and a tap opens the JSON
                    // dialog.
                    if (requestBody.length > 1024) {
                        addTextRow(
                            lReqBody,
                            requestBody.substring(0, 1024) + "...\n\n点击查看全部",
                            requestBody
                        ).setOnClickListener {
                            DevToolsDialog.factory.showJsonDialog(network.requestBody)
                        }
                    } else {
                        addTextRow(lReqBody, requestBody)
                    }
                    btnReqBodyJson.setOnClickListener {
                        DevToolsDialog.factory.showJsonDialog(network.requestBody)
                    }
                } else {
                    addTextRow(lReqBody, "无请求内容，或加密开关未关闭")
                    btnReqBodyJson.visibility = View.GONE
                }
            } else {
                addTextRow(lReqBody, "--")
                btnReqBodyJson.visibility = View.GONE
            }

            // The response body falls back to --, and its JSON button is hidden when responseJson
            // is null.
            addTextRow(lResBody, network.responseJson?.toString() ?: "--")
            if (network.responseJson != null) {
                btnResBodyJson.setOnClickListener {
                    DevToolsDialog.factory.showJsonDialog(network.responseJson!!)
                }
            } else {
                btnResBodyJson.visibility = View.GONE
            }

            // This parses as (length ?: 0) > 0, so null and empty params both print a single --
            // row. Each key prints as "key: value", with optString giving an empty string when
            // there is no value.
            if (network.params?.length() ?: 0 > 0) {
                network.params?.let {
                    it.keys().forEach { key ->
                        val value = it.optString(key, "")
                        addTextRow(lReqHeaders, "$key: $value")
                    }
                }
            } else {
                addTextRow(lReqHeaders, "--")
            }

            // Response headers follow the same rule as the request headers above.
            if (network.headerJson?.length() ?: 0 > 0) {
                network.headerJson?.let {
                    it.keys().forEach { key ->
                        val value = it.optString(key, "")
                        addTextRow(lResHeaders, "$key: $value")
                    }
                }
            } else {
                addTextRow(lResHeaders, "--")
            }

            // The error panel appears only when isHttpError() is true and the message is not empty.
            if (network.isHttpError() && network.responseString != null && network.responseString!!.isNotEmpty()) {
                lError.visibility = View.VISIBLE
                // The copy value is the bare message, so a long press copies it without the [ERROR
                // MESSAGE] prefix.
                addTextRow(
                    lError,
                    "[ERROR MESSAGE]\n\n" + network.responseString!!, network.responseString ?: "", "#F53F3F"
                )
            }
        }

        /**
         * Appends a full-width TextView to container and returns it so callers can attach a click
         * handler. copyValue lets the clipboard receive different text than the row shows.
         */
        fun addTextRow(
            container: LinearLayout,
            text: String?,
            copyValue: String? = null,
            textColor: String = "#333333"
        ): TextView {
            val tv = TextView(container.context).apply {
                setTextColor(Color.parseColor(textColor))
                textSize = 14f
                setText(text)
                val lp = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The margin is a raw pixel value, not dp.
                lp.bottomMargin = 4
                layoutParams = lp
            }
            tv.setOnLongClickListener(CopyOnLongClickListener(tv, copyValue, text))
            container.addView(tv)
            return tv
        }

        /**
         * Copies copyText if set, else the displayed text, else an empty string. Returning true
         * consumes the long press, so no click follows.
         */
        class CopyOnLongClickListener(
            private val textView: TextView,
            private val copyText: String?,
            private val displayedText: String?
        ) : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                DevToolsUtils.copyToClipboard(textView.context, copyText ?: displayedText ?: "", "内容已复制")
                return true
            }
        }
    }
}
