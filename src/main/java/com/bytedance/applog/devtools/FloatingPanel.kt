/*
 * Base for panels shown in the devtools panel. The layout is inflated once at construction and
 * bound on the first show, and every show pushes the panel onto PageStack.
 */
package com.bytedance.applog.devtools

import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout

abstract class FloatingPanel(val layoutId: Int, val title: String) {
    /**
     * The dialog factory's context must be set before construction; a null context throws here.
     */
    @JvmField var view = LayoutInflater.from(
        DevToolsDialog.factory.contextRef?.get()!!).inflate(
        layoutId, RelativeLayout(
            DevToolsDialog.factory.contextRef?.get()!!), false)
    @JvmField var shown = false
    var callback: PanelCallback? = null
    var lastShownTime = System.currentTimeMillis()

    /**
     * Synchronized so that bindView cannot run twice for one panel; the callback is replaced on
     * every call, including with null.
     */
    @Synchronized
    fun show(callback: PanelCallback? = null) {
        PageStack.push(this)
        if (!shown) {
            bindView(view)
            shown = true
        }
        this.callback = callback
        lastShownTime = System.currentTimeMillis()
    }

    abstract fun onPop()

    abstract fun bindView(view: View)

    open fun updateTitle(title: String) {
        DevToolsPanel.instance?.setTitle(title)
    }

    companion object {
        fun show(p: FloatingPanel) = p.show()
    }
}
