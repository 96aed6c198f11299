/*
 * Builds the main floating panel with three tabs, status, event and console, each pairing a nav
 * item with a content view and an analytics name. bindView restores the tab key saved under
 * nav_btn in LocalStore, defaulting to status. It then gives each nav item a NavClickListener
 * holding this fragment, the tab map and that tab's entry. selectTab highlights and shows the
 * chosen tab, hides the others and reports a show or hidden event for every tab.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.view.View
import com.bytedance.applog.devtools.ui.ConsoleFragment
import com.bytedance.applog.devtools.ui.EventFragment
import com.bytedance.applog.devtools.ui.StatusFragment
import com.bytedance.applog.devtools.ui.component.NavItemView

class DevToolsPanelFragment: FloatingPanel(
    R.layout.applog_devtools_main_panel,
    "AppLogDevTools") {

    override fun onPop() {

    }

    override fun bindView(view: View) {
        val statusFragment: StatusFragment = view.findViewById(R.id.statusFragment)
        val eventFragment: EventFragment = view.findViewById(R.id.eventFragment)
        val consoleFragment: ConsoleFragment = view.findViewById(R.id.consoleFragment)

        val navStatusView: NavItemView = view.findViewById(R.id.nav_status)
        val navEventView: NavItemView = view.findViewById(R.id.nav_event)
        val navConsoleView: NavItemView = view.findViewById(R.id.nav_console)
        statusFragment.setNavBtn(navStatusView)
        consoleFragment.setNavBtn(navConsoleView)
        // The keys are the values stored under nav_btn. mapOf keeps insertion order, so status is
        // the first key and the fallback in selectTab.
        val tabMap = mapOf(
            "status" to NavTab(navStatusView, statusFragment, "devtools_tab_status"),
            "event" to NavTab(navEventView, eventFragment, "devtools_tab_event"),
            "console" to NavTab(navConsoleView, consoleFragment, "devtools_tab_console")
        )

        val selectedTab = LocalStore.getString("nav_btn", "status")
        selectTab(tabMap, selectedTab)

        for (tab in tabMap) {
            tab.value.navItem?.setOnClickListener(NavClickListener(this, tabMap, tab))
        }

    }

    fun selectTab(
        tabMap: Map<String, NavTab>,
        selectedTab: String
    ) {
        var finalSelectedTab = selectedTab
        // An unknown or stale saved key falls back to the first key, which is also written back.
        // For example, a stored "settings" becomes "status".
        if (!tabMap.keys.contains(finalSelectedTab)) {
            finalSelectedTab = tabMap.keys.toList().first()
            LocalStore.putString("nav_btn", finalSelectedTab)
        }

        // Every call reports for all tabs. Selecting event sends devtools_tab_event_show along
        // with devtools_tab_status_hidden and devtools_tab_console_hidden.
        for (tab in tabMap) {
            if (tab.key == finalSelectedTab) {
                // 选中本 tab
                tab.value.navItem?.run {
                    // The icon changes only when a selected icon is set, while the text color
                    // changes either way.
                    selectedIcon?.apply {
                        icon.setImageDrawable(this)
                    }
                    textView.setTextColor(Color.parseColor("#1664FF"))
                }
                tab.value.content?.run {
                    visibility = View.VISIBLE
                }
                tab.value.name?.also {
                    EventBuilder("${it}_show").report()
                }
            } else {
                // 非选中本tab
                tab.value.navItem?.run {
                    unselectedIcon?.apply {
                        icon.setImageDrawable(this)
                    }
                    textView.setTextColor(Color.parseColor("#86909C"))
                }
                tab.value.content?.run {
                    visibility = View.GONE
                }
                tab.value.name?.also {
                    EventBuilder("${it}_hidden").report()
                }
            }
        }
    }
}
