/*
 * Shows a dialog with a title and text field and passes the entered text to an optional
 * InputListener on the keyboard action or the OK button, then dismisses. A global layout listener
 * lifts the content above the soft keyboard and drops it back, with keyboardVisible recording
 * which state was last applied. Dismissing hides the keyboard.
 */
package com.bytedance.applog.devtools

import android.graphics.Rect
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.bytedance.applog.devtools.ui.component.CommonButton

internal class EditTextDialog(
    private val title: String,
    private val maxLines: Int,
    private val listener: InputListener?
) : BaseDialogPage(layout) {
    private var keyboardVisible = false

    override fun bindView(dialog: DevToolsDialog, view: View) {
        val titleView = view.findViewById<TextView>(R.id.title)
        titleView.text = title
        val inputView = view.findViewById<EditText>(R.id.input)
        val okBtn = view.findViewById<CommonButton>(R.id.ok_btn)
        inputView.maxLines = maxLines
        if (maxLines == 1) {
            inputView.setSingleLine()
        }
        inputView.setOnEditorActionListener { _, _, _ ->
            listener?.onInput(inputView.editableText.toString())
            dialog.dismiss()
            // Returning true marks the editor action as handled.
            true
        }
        okBtn.setListener(object : ClickListener {
            override fun onClick() {
                listener?.onInput(inputView.editableText.toString())
                dialog.dismiss()
            }
        })
        view.findViewById<RelativeLayout>(R.id.close_btn).setOnClickListener { dialog.dismiss() }
        // support adjust with soft keyboard
        view.viewTreeObserver.addOnGlobalLayoutListener {
            val root = contentView
            if (root != null) {
                val r = Rect()
                root.getWindowVisibleDisplayFrame(r)
                val rootHeight = root.rootView.height
                // Height hidden below the visible frame, e.g. root height 2000 with visible bottom
                // 1200 gives 800.
                var spacing = rootHeight - r.bottom
                // The content view's layout params must be RelativeLayout.LayoutParams or this
                // cast throws.
                val lp: RelativeLayout.LayoutParams = root.layoutParams as RelativeLayout.LayoutParams
                // More than a quarter hidden counts as keyboard open: 800 > 500 sets the bottom
                // margin to 800. Repeat passes in the same state return early, so requestLayout,
                // which causes more layout passes, runs only on a change.
                if (spacing > rootHeight / 4) {
                    if (keyboardVisible) {
                        return@addOnGlobalLayoutListener
                    }
                    keyboardVisible = true
                } else {
                    if (keyboardVisible) {
                        // Keyboard just closed, so the margin goes back to 0.
                        spacing = 0
                        keyboardVisible = false
                    } else {
                        return@addOnGlobalLayoutListener
                    }
                }
                lp.bottomMargin = spacing
                root.requestLayout()
            }
        }
    }

    override fun onDismiss() {
        DevToolsUtils.hideKeyboard()
    }

    companion object {
        private val layout: Int
            get() = R.layout.applog_devtools_dialog_edit_text
    }
}
