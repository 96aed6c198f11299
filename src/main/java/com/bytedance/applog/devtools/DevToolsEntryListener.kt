package com.bytedance.applog.devtools

/**
 * Tap on the floating entry button.
 */
internal interface DevToolsEntryListener {
    /**
     * Gets the tapped button itself rather than a generic View.
     */
    fun onClick(button: FloatingEntryView)
}
