package com.bytedance.applog.devtools

/**
 * Receives the item picked in a PopupMenu, and its dismissal.
 */
interface PopupMenuCallback {
    /**
     * Called with the picked item's text.
     */
    fun onItemSelected(item: String)
    /**
     * Called when the menu closes.
     */
    fun onDismiss()
}
