/*
 * A row view that inflates its layout, sets the label and wires the copy button. bindLiveData only
 * stores a LiveData and an observer. The observer is attached when the view enters a window and
 * removed when it leaves. Binding therefore has to happen before attach to take effect on that
 * attach.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/**
 * Row showing a label and a live value, and a copy button that copies the value shown.
 */
class TextInfoItemView(context: Context, labelValue: String) : FrameLayout(context) {
    private val labelView: TextView
    private val valueView: TextView
    /**
     * Stored with its type erased so that one field can hold any bound LiveData.
     */
    private var valueData: LiveData<Any?>? = null
    private var valueObserver: Observer<Any?>? = null

    init {
        inflate(context, R.layout.applog_devtools_text_info_item, this)
        labelView = findViewById<TextView>(R.id.label)
        labelView.text = labelValue
        valueView = findViewById<TextView>(R.id.text)
        val copyBtn = findViewById<ImageView>(R.id.copy_btn)
        copyBtn.setOnClickListener(CopyClickListener(context, valueView, labelValue))
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> bindLiveData(data: LiveData<T>?, observer: Observer<in T>) {
        // The unchecked casts let any typed pair be stored. A null data means nothing is observed.
        valueData = data as LiveData<Any?>?
        valueObserver = observer as Observer<Any?>
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A binding made after the view is attached starts observing only on the next attach.
        if (valueObserver != null && valueData != null) {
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

    class CopyClickListener(private val context: Context, private val valueView: TextView, private val labelValue: String) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Copies whatever value text is shown at click time, with the label followed by "已复制"
            // as the message.
            DevToolsUtils.copyToClipboard(context, valueView.text.toString(), labelValue + "已复制");
        }
    }
}
