package com.bytedance.applog.devtools

/**
 * Told when a "more" button expands or collapses its filter panel.
 */
interface OnExpandChangeListener {
    /**
     * Called when the panel opens.
     */
    fun onExpand()
    /**
     * Called when the panel closes.
     */
    fun onCollapse()
}
