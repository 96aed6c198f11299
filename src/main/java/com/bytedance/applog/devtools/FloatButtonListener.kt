/*
 * Tapping the floating entry button toggles the DevTools panel.
 */
package com.bytedance.applog.devtools

internal class FloatButtonListener : DevToolsEntryListener {
    override fun onClick(button: FloatingEntryView) {
        DevToolsPanel.toggle()
    }
}
