/*
 * Console page that, instead of building content, passes its created view to an optional click
 * listener.
 */
package com.bytedance.applog.devtools

import android.view.View

open class ClickableConsoleItem(
    iconId: Int,
    title: String,
    var listener: View.OnClickListener? = null
) : DevToolsPage(iconId, title) {
    override fun onCreateView(view: View) {
        listener?.onClick(view)
    }
}
