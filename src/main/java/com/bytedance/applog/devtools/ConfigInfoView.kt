package com.bytedance.applog.devtools

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.DrawableRes

import com.bytedance.applog.devtools.ui.component.JsonView

import org.json.JSONArray
import org.json.JSONObject

class ConfigInfoView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    val cornerRadius =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            12f,
            resources.displayMetrics
        )
    lateinit var contentLayout: LinearLayout
    lateinit var tipView: TextView
    lateinit var labelView: TextView
    lateinit var textView: TextView
    lateinit var checkLayout: RelativeLayout
    lateinit var checkIcon: ImageView
    lateinit var checkTextView: TextView


    var label: String = ""
    var currentValue: Any? = null
    private var jsonView: JsonView? = null
    init {
        inflate(context, R.layout.applog_devtools_config_info_item, this)
        contentLayout = findViewById(R.id.content)
        tipView = findViewById(R.id.tip)
        labelView = findViewById(R.id.label)
        textView = findViewById(R.id.text)
        checkLayout = findViewById(R.id.check)
        checkIcon = findViewById(R.id.check_icon)
        checkTextView = findViewById(R.id.check_text)
        // label is always "" while init runs, so the XML attributes are always read here; the
        // secondary constructor overrides the label afterwards.
        if (label.isNullOrEmpty()) {
            val typed = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
            label = typed.getString(R.styleable.AppLogDevTools_applog_devtools_label) ?: ""
            typed.getString(R.styleable.AppLogDevTools_applog_devtools_text_value)?.let {
                setText(it)
            }
            // The TypedArray must be recycled after the attributes are read.
            typed.recycle()
        }
        labelView.text = label

        findViewById<ImageView>(R.id.copy_btn).let {
            it.setOnClickListener {
                val str = currentValue?.toString() ?: ""
                // Copies what was last set through setText or setJson; nothing set means "" is
                // copied.
                DevToolsUtils.copyToClipboard(context, str, "${label}已复制")
            }
        }
    }

    /**
     * Code-created views have no attrs, so the label is applied after init and must also update
     * labelView.
     */
    constructor(
        context: Context,
        labelValue: String
    ) : this(context, null) {
        this.label = labelValue
        labelView.text = labelValue
    }

    fun setBackgroundDrawable(@DrawableRes res: Int) {
        contentLayout.background = contentLayout.resources.getDrawable(res)
    }

    /**
     * JSON values get a JsonView, while any other value is shown as its toString() text.
     */
    fun setJson(json: Any) {
        if (json is JSONObject || json is JSONArray) {
            textView.visibility = VISIBLE
            textView.text = ""
            val jsonView = JsonView(context, null)
            jsonView.updateJson(json, false, true)
            jsonView.setPaddingVertical(cornerRadius.toInt())
            // A JsonView from an earlier call is replaced, not kept beside the new one.
            this.jsonView?.let { contentLayout.removeView(it) }
            contentLayout.addView(jsonView)
            this.jsonView = jsonView
            currentValue = json
        } else {
            setText(json.toString())
        }
    }

    fun setText(s: String) {
        textView.text = s
        textView.visibility = VISIBLE
        checkLayout.visibility = GONE
        currentValue = s
    }

    fun setTip(t: String) {
        tipView.visibility = VISIBLE
        // The tip is shown wrapped in parentheses, e.g. "3条" becomes "(3条)".
        tipView.text = "($t)"
    }
}
