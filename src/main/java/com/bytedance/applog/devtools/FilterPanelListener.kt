package com.bytedance.applog.devtools

import android.view.View

/**
 * Shows the extra filter row while the more button is expanded.
 */
class FilterPanelListener(private val panel: View) : OnExpandChangeListener {
    /**
     * Called when the more button expands.
     */
    override fun onExpand() {
        panel.visibility = View.VISIBLE
    }

    override fun onCollapse() {
        // GONE, not INVISIBLE, so the collapsed row takes no space.
        panel.visibility = View.GONE
    }
}
