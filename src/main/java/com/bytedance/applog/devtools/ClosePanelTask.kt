/*
 * Wraps DevToolsPanel.close() as a Runnable for running on the UI thread.
 */
package com.bytedance.applog.devtools

internal object ClosePanelTask : Runnable {
    override fun run() {
        DevToolsPanel.close()
    }
}
