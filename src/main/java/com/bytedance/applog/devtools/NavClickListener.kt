package com.bytedance.applog.devtools

import android.view.View

/**
 * Selects the tapped tab and saves it, so the panel opens on it next time.
 */
class NavClickListener(
    private val fragment: DevToolsPanelFragment,
    private val tabMap: Map<String, NavTab>,
    private val entry: Map.Entry<String, NavTab>
) : View.OnClickListener {
    override fun onClick(v: View) {
        // The tab is selected before its key is saved under "nav_btn".
        fragment.selectTab(tabMap, entry.key)
        LocalStore.putString("nav_btn", entry.key)
    }
}
