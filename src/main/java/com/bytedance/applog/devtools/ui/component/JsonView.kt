/*
 * A generic JSON panel that wraps a JsonViewer with expand/collapse, copy and close buttons.
 * Content arrives through setJson or setEventJson, which both go through updateJson, and that
 * picks the viewer's event mode only for a JSONObject. The copy button reads the viewer's
 * originJson back instead of keeping its own copy, so it copies whatever the viewer last received.
 * The padding and background setters act on jsonBody, the inner container, not on this
 * FrameLayout.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bytedance.applog.devtools.DevToolsUtils
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.jsonviewer.JsonViewer
import org.json.JSONArray
import org.json.JSONObject

class JsonView(ctx: Context, attr: AttributeSet?)
    : FrameLayout(ctx, attr) {

    lateinit var jsonBody: View
    lateinit var jsonViewer: JsonViewer
    lateinit var expandCollapseBtn: View
    lateinit var closeBtn: View
    lateinit var copyBtn: View

    init {
        View.inflate(ctx, R.layout.applog_devtools_json, this)

        jsonBody = findViewById(R.id.jsonBody)
        jsonViewer = findViewById(R.id.json_content)
        expandCollapseBtn = findViewById(R.id.expand_collapse_btn)
        closeBtn = findViewById(R.id.close_btn)
        copyBtn = findViewById(R.id.copy_btn)

        expandCollapseBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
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

        copyBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val json = jsonViewer.originJson
                // Only a JSONObject or JSONArray is copied; any other value the viewer holds, null
                // included, makes the click do nothing.
                if (json is JSONObject || json is JSONArray) {
                    DevToolsUtils.copyToClipboard(v.context, json.toString(), "内容已复制")
                }
            }
        })
    }

    fun setJsonBackground(resId: Int) {
        jsonBody.setBackgroundResource(resId)
    }

    fun setPadding(padding: Int) {
        // Sets all four sides, unlike setPaddingVertical. Each of these calls passes every side,
        // so whichever runs last wholly replaces the other.
        jsonBody.setPadding(padding, padding, padding, padding)
    }

    fun setPaddingVertical(padding: Int) {
        jsonBody.setPadding(0, padding, 0, padding)
    }

    fun setCloseOnClickListener(listener: OnClickListener) {
        closeBtn.setOnClickListener(listener)
    }

    fun setEventJson(json: Any) {
        updateJson(json, true, false);
    }

    fun setJson(json: Any) {
        updateJson(json, false, false)
    }

    /**
     * event asks for the viewer's event rendering but falls back to plain setJson when json is not
     * a JSONObject; for example, setEventJson(JSONArray()) renders as ordinary JSON. noButtons
     * hides only the expand/collapse and close buttons, the copy button stays, and nothing here
     * shows the buttons again once they are hidden.
     */
    fun updateJson(json: Any, event: Boolean, noButtons: Boolean) {
        if (event && json is JSONObject) {
            jsonViewer.setEventJson(json)
        } else {
            jsonViewer.setJson(json)
        }
        if (noButtons) {
            expandCollapseBtn.visibility = View.GONE
            closeBtn.visibility = View.GONE
        }
    }
}
