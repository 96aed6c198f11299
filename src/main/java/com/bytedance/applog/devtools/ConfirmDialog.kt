/*
 * Shows a confirmation dialog with a title, a message and up to three buttons, all wired in
 * bindView once the layout is inflated. The ok and cancel buttons run their optional listener and
 * then dismiss the dialog. The third button is shown only when otherText is given, and it does not
 * dismiss anything by itself.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Button
import android.widget.TextView

class ConfirmDialog(
    val title: String,
    val content: String,
    val okText: String? = null,
    val cancelText: String? = null,
    val onOkListener: View.OnClickListener?,
    val onCancelListener: View.OnClickListener?,
    val otherText: String? = null,
    val onOtherListener: View.OnClickListener? = null,
) :
    BaseDialogPage(R.layout.applog_devtools_dialog_confirm) {

    override fun bindView(dialog: DevToolsDialog, view: View) {
        val titleView = view.findViewById<TextView>(R.id.title)
        val contentView = view.findViewById<TextView>(R.id.content)
        val btnOk = view.findViewById<Button>(R.id.btn_ok)
        val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
        val btnOther = view.findViewById<Button>(R.id.btn_other)
        titleView.text = title
        contentView.text = content

        // With okText null the button keeps the label from the layout.
        if (okText != null) {
            btnOk.text = okText
        }

        // The cancel button is made visible only when cancelText is given; its click handler below
        // is set either way.
        if (cancelText != null) {
            btnCancel.text = cancelText
            btnCancel.visibility = View.VISIBLE
        }

        btnOk.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onOkListener?.onClick(v)
                // The listener runs first, so it still sees the dialog showing before dismiss.
                dialog.dismiss()
            }
        })

        btnCancel.setOnClickListener {
            onCancelListener?.onClick(it)
            dialog.dismiss()
        }

        if (otherText != null) {
            btnOther.text = otherText
            btnOther.visibility = View.VISIBLE
            if (onOtherListener != null) {
                // This listener is attached as is, with no dismiss, so it must close the dialog
                // itself if that is wanted.
                btnOther.setOnClickListener(onOtherListener)
            }
        }
    }

}
