/*
 * Builds the tree as monospaced TextViews, indented by depth. addValue walks the value
 * recursively. A scalar becomes one line. An object or array becomes a clickable header plus a
 * LinearLayout of children that ends with a closing line, and a Node tracking both goes into
 * nodes. setJson clears the views and nodes before building, so expandAll and collapseAll act only
 * on the current tree.
 */
package com.bytedance.applog.devtools.jsonviewer

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Collapsible tree of a JSON value: each object or array is a row that folds or unfolds its
 * children when tapped. After a set call only the root is open.
 */
class JsonViewer(ctx: Context, attr: AttributeSet?) : LinearLayout(ctx, attr) {

    /**
     * The value last given to setJson or setEventJson.
     */
    var originJson: Any? = null
        private set

    /**
     * Only expandAll and collapseAll change this; tapping a single header does not.
     */
    var isExpanded = false
        private set

    private val nodes = mutableListOf<Node>()

    init {
        orientation = VERTICAL
    }

    fun setJson(json: Any?) {
        removeAllViews()
        nodes.clear()
        isExpanded = false
        originJson = json
        addValue(this, null, json, 0)
    }

    /**
     * An event's params may be stored as a JSON string; it is shown as a tree like any object.
     */
    fun setEventJson(json: JSONObject) {
        // The string round trip gives a new object, so replacing params never alters the caller's
        // JSON.
        val copy = JSONObject(json.toString())
        val params = copy.opt("params")
        if (params is String) {
            // If params is a string that does not parse as an object, it stays and shows as a
            // quoted string.
            runCatching { JSONObject(params) }.getOrNull()?.let { copy.put("params", it) }
        }
        setJson(copy)
        // Set after setJson, so originJson keeps the caller's object rather than the parsed copy.
        originJson = json
    }

    fun expandAll() {
        nodes.forEach { it.setOpen(true) }
        isExpanded = true
    }

    fun collapseAll() {
        // Only depth-0 nodes, the root, stay open.
        nodes.forEach { it.setOpen(it.depth == 0) }
        isExpanded = false
    }

    private fun addValue(parent: ViewGroup, key: String?, value: Any?, depth: Int) {
        val prefix = if (key != null) "\"$key\": " else ""
        if (value !is JSONObject && value !is JSONArray) {
            val text = when (value) {
                // Kotlin null and JSONObject.NULL both show as null. Strings are quoted and
                // escaped by JSONObject.quote.
                null, JSONObject.NULL -> "null"
                is String -> JSONObject.quote(value)
                else -> value.toString()
            }
            parent.addView(line(prefix + text, depth, VALUE_COLOR))
            return
        }
        // The header starts empty; setOpen below writes its text.
        val header = line("", depth, NODE_COLOR)
        val children = LinearLayout(context).apply { orientation = VERTICAL }
        val node = if (value is JSONObject) {
            value.keys().forEach { addValue(children, it, value.opt(it), depth + 1) }
            // The closing line sits inside children, at the header's depth, so it hides together
            // with them.
            children.addView(line("}", depth, NODE_COLOR))
            // When closed, the header shows the entry count, e.g. "a": {…} 3 for key a holding
            // three entries.
            Node(header, children, prefix, "{", "{…} ${value.length()}", depth)
        } else {
            val array = value as JSONArray
            for (i in 0 until array.length()) {
                addValue(children, null, array.opt(i), depth + 1)
            }
            children.addView(line("]", depth, NODE_COLOR))
            Node(header, children, prefix, "[", "[…] ${array.length()}", depth)
        }
        header.setOnClickListener { node.setOpen(children.visibility != View.VISIBLE) }
        // Children are added to nodes before their parent, because the recursion finishes first.
        node.setOpen(depth == 0)
        nodes.add(node)
        parent.addView(header)
        parent.addView(children)
    }

    private fun line(text: String, depth: Int, color: Int): TextView {
        // For example, depth 2 at density 2.0 gives 2 * 12 * 2 = 48 px of left padding.
        val indent = (depth * INDENT_DP * resources.displayMetrics.density).toInt()
        return TextView(context).apply {
            this.text = text
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextColor(color)
            setPadding(indent, 0, 0, 0)
        }
    }

    private class Node(
        val header: TextView,
        val children: View,
        val prefix: String,
        val openText: String,
        val closedText: String,
        val depth: Int
    ) {
        fun setOpen(open: Boolean) {
            children.visibility = if (open) View.VISIBLE else View.GONE
            header.text = prefix + if (open) openText else closedText
        }
    }

    companion object {
        private const val INDENT_DP = 12
        private val NODE_COLOR = Color.parseColor("#1664FF")
        private val VALUE_COLOR = Color.parseColor("#1D2129")
    }
}
