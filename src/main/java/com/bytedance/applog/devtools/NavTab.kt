package com.bytedance.applog.devtools

import android.view.View
import com.bytedance.applog.devtools.ui.component.NavItemView

/**
 * One tab of the main panel: its nav button, its content view and the name its events report.
 */
class NavTab(val navItem: NavItemView?, val content: View?, val name: String?)
