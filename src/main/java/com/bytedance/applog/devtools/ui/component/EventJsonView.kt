/*
 * Shows one logged event as a collapsible JSON tree, with a row of badges that compares its params
 * with the checker for the given app. The init block inflates the layout, binds the child views
 * and wires the expand/collapse and copy buttons. setEvent must then be called to store the event,
 * fill the viewer and work out the badge counts. currentEvent is the state that setEvent and the
 * copy button share. The close button does only what setCloseOnClickListener gives it.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.DevToolsUtils
import com.bytedance.applog.devtools.EventChecker
import com.bytedance.applog.devtools.LogEntry
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.jsonviewer.JsonViewer
import org.json.JSONObject

class EventJsonView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    lateinit var jsonBody: View
    lateinit var jsonViewer: JsonViewer
    lateinit var paramsTotal: IconTextView
    lateinit var warnParamsTotal: IconTextView
    lateinit var newParamsTotal: IconTextView
    lateinit var lostParamsTotal: IconTextView
    lateinit var eventWarningTotal: IconTextView
    lateinit var expandCollapseBtn: View
    lateinit var closeBtn: View
    lateinit var copyBtn: View

    /**
     * Set by setEvent and read by the copy listener; it stays null until the first setEvent, so
     * the copy button does nothing before then.
     */
    var currentEvent: LogEntry? = null

    init {
        View.inflate(ctx, R.layout.applog_devtools_event_json, this)

        jsonBody = findViewById(R.id.jsonBody)
        jsonViewer = findViewById(R.id.json_content)
        paramsTotal = findViewById(R.id.params_total)
        warnParamsTotal = findViewById(R.id.warn_params_total)
        newParamsTotal = findViewById(R.id.new_params_total)
        lostParamsTotal = findViewById(R.id.lost_params_total)
        eventWarningTotal = findViewById(R.id.event_warning_total)
        expandCollapseBtn = findViewById(R.id.expand_collapse_btn)
        closeBtn = findViewById(R.id.close_btn)

        expandCollapseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The icon swap follows the viewer's own isExpanded state rather than a local
                // flag, so it stays in step with the tree even if the tree is expanded or
                // collapsed by other means.
                if (!jsonViewer.isExpanded) {
                    //展开
                    jsonViewer.expandAll()
                    findViewById<ImageView>(R.id.expand_collapse_btn_icon)
                            .setImageResource(R.drawable.applog_devtools_icon_expand)
                } else {
                    //折叠
                    jsonViewer.collapseAll()
                    findViewById<ImageView>(R.id.expand_collapse_btn_icon)
                            .setImageResource(R.drawable.applog_devtools_icon_collapse)
                }
            }

        })

        copyBtn = findViewById(R.id.copy_btn)
        copyBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                currentEvent?.let {
                    // Copies the jsonText of the event last passed to setEvent.
                    DevToolsUtils.copyToClipboard(v.context, it.jsonText, "内容已复制")
                }
            }
        })
    }

    fun setPadding(padding: Int) {
        // Only horizontal padding is applied; top and bottom are set to zero, which replaces any
        // vertical padding the layout gave jsonBody.
        jsonBody.setPadding(padding, 0, padding, 0)
    }

    fun setCloseOnClickListener(listener: OnClickListener) {
        closeBtn.setOnClickListener(listener)
    }

    /**
     * Each badge either gets a count through setNum, which also makes it visible again, or is set
     * GONE. Calling setEvent again on a reused view therefore brings back badges that a previous
     * event had hidden.
     */
    fun setEvent(appId: String, event: LogEntry) {
        currentEvent = event
        jsonViewer.setEventJson(event.json)

        var checker = EventChecker.getInstance(appId)
        val eventName = event.eventName

        // A non-empty warning from validateEventName counts as exactly one event warning; null or
        // an empty string hides that badge.
        val w = checker.validateEventName(eventName)
        if (w != null && w.isNotEmpty()) {
            eventWarningTotal.setNum(1)
        } else {
            eventWarningTotal.visibility = View.GONE;
        }

        // 记录事件所有属性keys
        val eventKeys = checker.getEventKeys(eventName).toMutableList()

        // An event without a params object is treated as having no params, so the total, new and
        // warning counts stay zero and those badges are hidden.
        val params: JSONObject = event.json.optJSONObject("params") ?: JSONObject()
        val iterator = params.keys()

        var paramsTotalI = 0
        var newParamsTotalI = 0
        var warnParamsTotalI = 0

        iterator.forEach { key -> //所有参数
            //移除当前key
            eventKeys.remove(key);
            //验证当前key
            val warn = checker.validateProperty(eventName, key, params.opt(key))
            paramsTotalI++
            if ("T:新增属性" == warn) {
                newParamsTotalI++
            } else if (warn != null && !warn.isEmpty()) {
                warnParamsTotalI++
            }
        }

        //丢失参数
        val lostParamsI = eventKeys.size

        // Like the other badges, the total is hidden when there are no params.
        if (paramsTotalI > 0) {
            paramsTotal.setNum(paramsTotalI)
        } else {
            paramsTotal.visibility = View.GONE
        }
        if (newParamsTotalI > 0) {
            newParamsTotal.setNum(newParamsTotalI)
        } else {
            newParamsTotal.visibility = View.GONE
        }
        if (warnParamsTotalI > 0) {
            warnParamsTotal.setNum(warnParamsTotalI)
        } else {
            warnParamsTotal.visibility = View.GONE
        }
        if (lostParamsI > 0) {
            lostParamsTotal.setNum(lostParamsI)
        } else {
            lostParamsTotal.visibility = View.GONE
        }
    }

}
