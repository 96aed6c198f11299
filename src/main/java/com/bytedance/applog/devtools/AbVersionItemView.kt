/*
 * Builds one row of the A/B test version list, made of a radio button, a name line and the
 * version's config. The config is rendered by a JSON viewer when it is a JSONObject and as plain
 * text otherwise. Checking the button reports the version id to the optional listener; the row
 * itself never changes other rows.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import com.bytedance.applog.devtools.jsonviewer.JsonViewer
import org.json.JSONObject

class AbVersionItemView(
    context: Context,
    abVersion: AbTestVersion,
    editable: Boolean,
    listener: AbVersionSelectListener?
) : FrameLayout(context) {
    val selectButton: RadioButton

    init {
        inflate(context, R.layout.applog_devtools_sub_ab_test_version_item, this)
        val nameView: TextView = findViewById(R.id.name)
        val configView: TextView = findViewById(R.id.config)
        val jsonViewer = findViewById<JsonViewer>(R.id.json_config)
        selectButton = findViewById(R.id.select_btn)
        // The name line is the bracketed name, a marker when selected, then the id; e.g. name B,
        // id 42, not selected gives "[B] 42".
        nameView.text = "[" + abVersion.name + "]" + (if (abVersion.selected) " [进组]" else "") + " " + abVersion.id
        nameView.setTextColor(if (abVersion.selected) ThemeColors.highlightColor() else ThemeColors.normalColor())
        selectButton.isChecked = abVersion.selected
        // When the row is not editable, the button still shows the selection but the user cannot
        // toggle it.
        selectButton.isEnabled = editable
        // The listener is attached after isChecked is set, so the initial state does not fire
        // onVersionSelected.
        selectButton.setOnCheckedChangeListener(
            AbVersionCheckedListener(
                abVersion,
                this,
                nameView,
                editable,
                listener, jsonViewer, configView
            )
        )
        // A null config goes to the else branch and shows empty text.
        if (abVersion.config is JSONObject) {
            jsonViewer.visibility = VISIBLE
            configView.visibility = GONE
            jsonViewer.setJson(abVersion.config as JSONObject?)
        } else {
            jsonViewer.visibility = GONE
            configView.visibility = VISIBLE
            configView.text = abVersion.config?.toString() ?: ""
        }
    }

    /**
     * Lets the owner switch editing on or off later without rebuilding the row.
     */
    fun setEditable(editable: Boolean) {
        selectButton.isEnabled = editable
    }

    class AbVersionCheckedListener(
        private val abVersion: AbTestVersion, parent: AbVersionItemView,
        nameView: TextView, editable: Boolean,
        private val listener: AbVersionSelectListener?, jsonViewer: JsonViewer,
        configView: TextView?
    ) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            // Unchecking is ignored; only a newly selected version is reported, by its id.
            if (!isChecked) {
                return
            }
            listener?.onVersionSelected(abVersion.id)
        }
    }
}
