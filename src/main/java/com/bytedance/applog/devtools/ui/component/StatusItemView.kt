/*
 * Draws one step of a status list: a step badge, a line that connects it to the next step, and a
 * column of detail rows. The constructor reads the title, step number and is_last from attributes.
 * showLoading, showChecking and showStatus then each rebuild the detail column and restyle the
 * badge for a running, checking or finished step. For the last step neither the dotted line nor
 * the solid line is ever shown.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.StatusRowView

class StatusItemView : FrameLayout {

    private val stepView: RelativeLayout
    private val stepNumber: TextView
    private val completeIcon: ImageView
    private val dotLine: View
    private val completeLine: View
    private val title: TextView
    private val detail: LinearLayout
    private var isLast = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.applog_devtools_fragment_status_item, this)
        stepView = findViewById(R.id.step_view)
        stepNumber = findViewById(R.id.step_number)
        completeIcon = findViewById(R.id.complete_icon)
        dotLine = findViewById(R.id.dot_line)
        completeLine = findViewById(R.id.complete_line)
        title = findViewById(R.id.title)
        detail = findViewById(R.id.detail)

        val array = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
        val text = array.getString(R.styleable.AppLogDevTools_applog_devtools_title)
        title.text = text
        // Defaults to 1 when the attribute is absent. It is only displayed as text.
        val step = array.getInteger(R.styleable.AppLogDevTools_applog_devtools_step, 1)
        stepNumber.text = step.toString()
        isLast = array.getBoolean(R.styleable.AppLogDevTools_applog_devtools_is_last, false)
        if (isLast) {
            dotLine.visibility = View.GONE
        } else {
            dotLine.visibility = View.VISIBLE
        }
        // The solid line appears only after showStatus. Until then a step that is not last shows
        // the dotted line.
        completeLine.visibility = View.GONE
        array.recycle()
    }



    /**
     * Starts with the complete badge and a solid line in the default colour, then lets each W: or
     * E: row override the badge and the line colour. With several such rows the last one in map
     * order wins, so for a W row followed by an E row the badge ends on the error drawable.
     */
    fun showStatus(dict: Map<String, String>) {
        stepView.setBackgroundResource(R.drawable.applog_devtools_status_nav_bg_complete)
        stepNumber.visibility = View.GONE
        completeIcon.visibility = View.VISIBLE
        if (!isLast) {
            dotLine.visibility = View.GONE
            completeLine.visibility = View.VISIBLE
            completeLine.setBackgroundColor(Color.parseColor("#1664FF"))
        }
        // An empty map leaves the column empty under a complete badge.
        detail.removeAllViews()
        completeIcon.setImageResource(R.drawable.applog_devtools_status_nav_complete_icon)
        // A two-character prefix (W:, E:, L:, S:) selects the row colour and is stripped from the shown value
        dict.entries.forEach {
            if (it.value.startsWith("W:")) {
                detail.addView(StatusRowView(context, it.key, it.value.substring(2), Color.parseColor("#FF7D00")))

                stepView.setBackgroundResource(R.drawable.applog_devtools_status_nav_warning_icon)
                // Hides both the icon and the number, so only the stepView background marks the
                // warning.
                completeIcon.visibility = View.GONE
                stepNumber.visibility = View.GONE

                completeLine.setBackgroundColor(Color.parseColor("#FF7D00"))
            } else if (it.value.startsWith("E:")) {
                detail.addView(StatusRowView(context, it.key, it.value.substring(2), Color.parseColor("#F53F3F")))

                stepView.setBackgroundResource(R.drawable.applog_devtools_icon_error)
                completeIcon.visibility = View.GONE
                stepNumber.visibility = View.GONE

                completeLine.setBackgroundColor(Color.parseColor("#F53F3F"))
            } else if (it.value.startsWith("L:")) {
                detail.addView(StatusRowView(context, it.key, it.value.substring(2), Color.parseColor("#C9CDD4")))
            } else if (it.value.startsWith("S:")) {
                detail.addView(StatusRowView(context, it.key, it.value.substring(2), Color.parseColor("#00AA2A")))
            } else {
                detail.addView(StatusRowView(context, it.key, it.value, Color.parseColor("#1D2129")))
            }
        }
    }

    /**
     * Uses showLoading for the running badge and step number. The detail column is then rebuilt
     * from the dict rows alone.
     */
    fun showChecking(dict: Map<String, String>) {
        showLoading("检测中...")
        detail.removeAllViews()
        dict.entries.forEach {
            // Every value loses its first two characters, whatever they are, so each value must be
            // at least two characters long; "S:ok" shows as "ok".
            detail.addView(StatusRowView(context, it.key, it.value.substring(2), Color.parseColor("#C9CDD4")))
        }
    }

    /**
     * Replaces all detail rows with one loading row and shows the step number again in white, in
     * place of the complete icon and line.
     */
    fun showLoading(text: String) {
        stepView.setBackgroundResource(R.drawable.applog_devtools_status_nav_bg_running)
        stepNumber.visibility = View.VISIBLE
        completeIcon.visibility = View.GONE
        completeLine.visibility = View.GONE
        // The dotted line returns only for steps that are not last, in place of any solid line
        // left by showStatus.
        if (!isLast) dotLine.visibility = View.VISIBLE
        stepNumber.setTextColor(Color.parseColor("#FFFFFFFF"))
        detail.removeAllViews()
        detail.addView(LoadingView(context, text))
    }
}
