package com.bytedance.applog.devtools

/**
 * Events of a dialog's root view.
 */
interface DialogEventListener {
    /**
     * Called when the root view is shown; paired with onDismiss.
     */
    fun onShow()

    fun onDismiss()

    /**
     * True when the back press was handled.
     */
    fun onBackPressed(): Boolean
}
