package com.bytedance.applog.devtools

internal object ShowPanelTask : Runnable {
    /**
     * Shared singleton posted to the UI thread by showPanel.
     */
    override fun run() {
        DevToolsPanel.show()
    }
}
