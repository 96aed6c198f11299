package com.bytedance.applog.devtools

/**
 * Told when a panel has been popped off the page stack.
 */
fun interface PanelCallback {
    /**
     * Called once the panel is off the stack.
     */
    fun onDismiss()
}
