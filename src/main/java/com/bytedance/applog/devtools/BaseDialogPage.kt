package com.bytedance.applog.devtools

import android.view.View

/**
 * Content of a DevToolsDialog: the dialog inflates layoutId into its content area once and hands
 * the view to bindView.
 */
abstract class BaseDialogPage(val layoutId: Int) {
    var contentView: View? = null

    abstract fun bindView(dialog: DevToolsDialog, view: View)

    /**
     * Called when the dialog closes; does nothing by default.
     */
    open fun onDismiss() {}

    /**
     * False keeps the dialog on the stack after dismiss, so it can be shown again.
     */
    open fun removeOnDismiss() = true

    open fun isCancelable() = true
}
