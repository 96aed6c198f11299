/*
 * Displays a titled card whose body collapses and expands when the title bar is tapped, holding
 * either a placeholder or rows added by callers. A LiveData and observer passed to observe() are
 * only stored. The observer is registered with observeForever when the card is attached and
 * removed when it is detached, so updates arrive only while the card is on screen. The optional
 * copy button asks a CopyTextSource for text on each tap.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ConfigInfoView
import com.bytedance.applog.devtools.CopyTextSource
import com.bytedance.applog.devtools.DevToolsUtils
import com.bytedance.applog.devtools.R

/**
 * Collapsible card that observes a LiveData while attached.
 */
class ConfigCardView : FrameLayout {
    constructor(context: Context, title: String) : this(context, null) {
        this.title.text = title
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        val view = inflate(context, R.layout.applog_devtools_config_card, this)
        title = view.findViewById(R.id.title)
        copyButton = view.findViewById(R.id.copy_btn)
        divider = view.findViewById(R.id.divider)
        titleBar = view.findViewById(R.id.l_title)
        arrow = view.findViewById(R.id.arrow)
        if (attributeSet != null) {
            val attributes = context.obtainStyledAttributes(attributeSet, R.styleable.AppLogDevTools)
            this.title.text = attributes.getString(R.styleable.AppLogDevTools_applog_devtools_title) ?: ""
            attributes.recycle()
        }

        contentLayout = view.findViewById(R.id.content)
        // Tapping toggles the body. When the content is visible, it hides the content and divider
        // and turns the arrow back to 0°; otherwise expand() shows them and turns the arrow to
        // 90°.
        titleBar.setOnClickListener {
            if (contentLayout.visibility == View.VISIBLE) {
                divider.visibility = View.GONE
                contentLayout.visibility = View.GONE
                arrow.animate().rotation(0f)
            } else {
                expand()
            }
        }
        copyButton.setOnClickListener {
            // Null or empty text from the source is ignored, so nothing is copied.
            copySource?.copyText()?.also {
                if (it.isNotEmpty()) {
                    DevToolsUtils.copyToClipboard(context, it, "内容已复制~")
                }
            }
        }
    }

    private val copyButton: ImageView
    private val divider: View
    private val arrow: ImageView
    private val titleBar: LinearLayout
    private val contentLayout: LinearLayout

    private var copySource: CopyTextSource? = null
    private var observer: Observer<Any?>? = null
    private var liveData: LiveData<Any?>? = null
    private val title: TextView

    /**
     * False while the body holds the placeholder or nothing, so the first real view added
     * afterwards clears the body first.
     */
    private var hasContent = false
    fun showPlaceholder() {
        hasContent = false
        contentLayout.removeAllViews()
        contentLayout.addView(
            PlaceholderView(context)
        )
    }

    /**
     * Routes child views into the content area rather than the frame itself. For example,
     * showPlaceholder() followed by two addView calls leaves just those two views.
     */
    override fun addView(v: View) {
        if (!hasContent) {
            contentLayout.removeAllViews()
            hasContent = true
        }
        contentLayout.addView(v)
    }

    fun addRow(label: String): ConfigInfoView {
        val cell = ConfigInfoView(context, label)
        addView(cell)
        return cell
    }

    @Suppress("UNCHECKED_CAST")
    fun observe(liveData: LiveData<*>?, o: Observer<*>) {
        this.liveData = liveData as LiveData<Any?>?
        this.observer = o as Observer<Any?>
    }

    fun expand() {
        // 展开
        divider.visibility = View.VISIBLE
        contentLayout.visibility = View.VISIBLE
        arrow.animate().rotation(90.0f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        this.observer?.let {
            liveData?.observeForever(it)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.observer?.let {
            liveData?.removeObserver(it)
        }
    }

    /**
     * Clears only the content area and leaves hasContent unchanged.
     */
    override fun removeAllViews() {
        contentLayout.removeAllViews()
    }

    /**
     * Setting a source also makes the copy button visible.
     */
    fun setListener(l: CopyTextSource) {
        this.copySource = l
        this.copyButton.visibility = View.VISIBLE
    }
}
