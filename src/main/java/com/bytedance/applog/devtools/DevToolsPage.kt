package com.bytedance.applog.devtools

import android.content.Context
import android.view.View

/**
 * Base for console pages. Holds the title, icon, and an optional tip that is shown through the
 * adapter.
 */
abstract class DevToolsPage {

    abstract fun onCreateView(parent: View)
    open fun onAttach() {}

    var context: Context? = null
    var attached = false
    var shown = false

    val title: String
    val iconResId: Int

    var adaptor: ConsoleAdapter? = null
    val throttler = DelayedRunner(200)

    var tip: String? = null
        private set

    constructor(iconResId: Int, title: String) {
        this.iconResId = iconResId
        this.title = title
    }

    /**
     * The position is ignored; only the adapter is kept.
     */
    fun setAdaptor(position: Int, adaptor: ConsoleAdapter) {
        this.adaptor = adaptor
    }

    fun setTip(value: String) {
        // Skips the refresh when the tip is unchanged, which avoids redundant adapter updates.
        if (tip == value) return
        tip = value
        adaptor?.refreshItem(this)
    }
}
