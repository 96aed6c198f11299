/*
 * Provides a clickable button whose click is forwarded to a ClickListener unless the button is
 * disabled. Both constructors inflate the button layout and install a click handler on the whole
 * frame. That handler reads the disabled flag and the current listener at click time, so
 * setDisabled and setListener can be called in any order after construction.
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

class CommonButton : FrameLayout {

    private var attributes: AttributeSet? = null
    /**
     * Checked on every click; while it is true, clicks are swallowed and never reach the listener.
     */
    private var disabled = false

    constructor(context: Context) : super(context) {
        val view = inflate(context, R.layout.applog_devtools_button, this)
        container = view.findViewById(R.id.container)
        text = view.findViewById(R.id.text)
        val attrs = attributes
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
            this.text.text = attributes.getString(R.styleable.AppLogDevTools_applog_devtools_text) ?: ""
            setDisabled(attributes.getBoolean(R.styleable.AppLogDevTools_applog_devtools_disabled, false))
            attributes.recycle()
        }
        setOnClickListener {
            if (!disabled) {
                listener?.onClick()
            }
        }
    }

    /**
     * Used for XML inflation: text and disabled state come from the AppLogDevTools attributes,
     * with empty text and an enabled state when they are absent.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        attributes = attrs
        val view = inflate(context, R.layout.applog_devtools_button, this)
        container = view.findViewById(R.id.container)
        text = view.findViewById(R.id.text)
        if (attrs != null) {
            val attributes = context.obtainStyledAttributes(attrs, R.styleable.AppLogDevTools)
            this.text.text = attributes.getString(R.styleable.AppLogDevTools_applog_devtools_text) ?: ""
            setDisabled(attributes.getBoolean(R.styleable.AppLogDevTools_applog_devtools_disabled, false))
            attributes.recycle()
        }
        setOnClickListener {
            if (!disabled) {
                listener?.onClick()
            }
        }
    }

    private val container: View
    private val text: TextView

    /**
     * The flag always changes, but the background swaps between the normal and disabled drawables
     * only on API 16 and above; older devices keep the layout's background.
     */
    fun setDisabled(disabled: Boolean) {
        this.disabled = disabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            container.background =
                context.resources
                    .getDrawable(
                        if (this.disabled) R.drawable.applog_devtools_button_bg_disabled
                        else R.drawable.applog_devtools_button_bg
                    )
        }
    }

    private var listener: ClickListener? = null

    /**
     * Replaces any earlier listener, including one set through the lambda overload.
     */
    fun setListener(l: ClickListener) {
        this.listener = l
    }

    /**
     * Wraps the lambda in a ClickListener, replacing any listener set before.
     */
    fun setListener(block: () -> Unit) {
        this.listener = object : ClickListener {
            override fun onClick() {
                block.invoke()
            }
        }
    }

    fun setText(t: String) {
        this.text.setText(t)
    }
}
