/*
 * Provides a tappable button view whose label and action are set in code. The first constructor
 * inflates the layout and sends every tap on the frame to the current ClickListener. That listener
 * may be swapped later through either setListener, and with no listener a tap does nothing. The
 * three-argument constructor delegates to the first one, so the views exist before its text is
 * set.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

class SelectorButton : FrameLayout {
    private val textView: TextView
    private var listener: ClickListener? = null
    private val container: View

    constructor(context: Context): super(context) {
        inflate(context, R.layout.applog_devtools_selector_button, this)
        container = findViewById(R.id.container)
        textView = findViewById(R.id.text)

        setOnClickListener(SelectorButtonClickListener(this))
    }

    constructor(context: Context, text: String, listener: ClickListener): this(context) {
        textView.text = text
        this.listener = listener
    }

    private var isDisabled: Boolean = false

    /**
     * Only swaps the container background, and only on API 16 or newer.
     */
    fun setDisabled(value: Boolean) {
        isDisabled = value
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            container.background = context.resources.getDrawable(if (isDisabled) {
                R.drawable.applog_devtools_button_bg_disabled
            } else {
                R.drawable.applog_devtools_button_bg
            })
        }
    }

    fun setListener(listener: ClickListener) {
        this.listener = listener
    }

    fun setListener(block: () -> Unit) {
        // Wraps a Kotlin lambda so it can serve as the ClickListener.
        this.listener = FunctionClickListener(block)
    }

    fun setText(text: String) {
        textView.text = text
    }

    class FunctionClickListener(private val function: () -> Unit) : ClickListener {
        override fun onClick() {
            function()
        }
    }

    /**
     * Forwards a tap on the button to its current ClickListener, if any.
     */
    class SelectorButtonClickListener(private val button: SelectorButton) : View.OnClickListener {
        override fun onClick(v: View?) {
            button.listener?.onClick()
        }
    }
}
