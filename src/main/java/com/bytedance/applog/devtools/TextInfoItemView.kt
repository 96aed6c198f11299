package com.bytedance.applog.devtools

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Row showing a label and a live value, and a copy button that copies the value given at
 * construction.
 */
class TextInfoItemView<T>(context: Context, labelValue: String, textValue: String = "") : FrameLayout(context) {
    private val labelView: TextView
    private val valueView: TextView
    private var valueData: LiveData<T>? = null
    private var valueObserver: Observer<T>? = null

    init {
        inflate(context, R.layout.applog_devtools_text_info_item, this)
        labelView = findViewById<TextView>(R.id.label)
        labelView.text = labelValue
        valueView = findViewById<TextView>(R.id.text)
        val copyBtn = findViewById<ImageView>(R.id.copy_btn)
        // The copy button always copies textValue as passed here, not text set later through
        // setText.
        copyBtn.setOnClickListener(CopyClickListener(context, textValue, labelValue))
    }

    /**
     * Only stores the pair; observing starts on attach, so bind before the view is attached or the
     * observer waits for the next attach.
     */
    fun bindLiveData(data: LiveData<T>?, observer: Observer<T>) {
        valueData = data
        valueObserver = observer
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (valueObserver != null && valueData != null) {
            // observeForever ignores lifecycles, so it is paired with removal on detach to avoid
            // leaking this view through the LiveData.
            valueData!!.observeForever(valueObserver!!)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (valueObserver != null && valueData != null) {
            valueData!!.removeObserver(valueObserver!!)
        }
    }

    fun setText(text: String) {
        valueView.text = text
    }

    class CopyClickListener(private val context: Context, private val textValue: String, private val labelValue: String) : View.OnClickListener {
        override fun onClick(view: View?) {
            DevToolsUtils.copyToClipboard(context, textValue, labelValue + "已复制");
        }
    }
}
