/*
 * Builds a clickable button from an inflated layout, taking its text and disabled state from XML
 * attributes or from code. A click anywhere on the view reaches the stored ClickListener only
 * while disabled is false, and either setListener overload replaces the previous listener.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.applog.devtools.ClickListener
import com.bytedance.applog.devtools.R

class RoundedButton : FrameLayout {

    private var listener: ClickListener? = null
    var disabled: Boolean = false
        set(value) {
            field = value
            // Below API 16 the background is never changed, so there only the click blocking
            // reflects the disabled state.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                container.background = if (field) {
                    context.resources.getDrawable(R.drawable.applog_devtools_button_bg_disabled)
                } else {
                    context.resources.getDrawable(R.drawable.applog_devtools_rounded_button_bg)
                }
            }
        }

    private val container: View
    private val textView: TextView

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.applog_devtools_rounded_button, this)
        container = findViewById(R.id.container)
        textView = findViewById(R.id.text)
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
            val text = array.getString(R.styleable.AppLogDevTools_applog_devtools_text)
            textView.text = text ?: ""
            val disabled = array.getBoolean(R.styleable.AppLogDevTools_applog_devtools_disabled, false)
            // This goes through the setter, which needs container to be found already. Without
            // attrs the view stays enabled.
            this.disabled = disabled
            array.recycle()
        }
        // disabled is read at click time, so later changes take effect without installing this
        // handler again.
        setOnClickListener {
            if (disabled) {
                return@setOnClickListener
            }
            listener?.onClick()
        }
    }

    fun setListener(l: ClickListener) {
        this.listener = l
    }

    fun setListener(block: () -> Unit) {
        this.listener = FunctionListener(block)
    }

    fun setText(text: String) {
        this.textView.text = text
    }

    /**
     * Adapts a lambda to ClickListener for the second setListener overload.
     */
    class FunctionListener(private val block: () -> Unit) : ClickListener {
        override fun onClick() {
            block()
        }
    }

}
