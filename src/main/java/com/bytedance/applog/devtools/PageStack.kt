/*
 * Keeps the panel's pages as a stack keyed 0 to size-1 in a SparseArray and animates between them
 * inside one container. push adds the new view on top, slides the old top out and hides it at
 * animation end; pop slides the top out, shows and slides in the page below, and removes the
 * popped view only when its exit animation ends. Both update the panel title and back button, hide
 * the keyboard, refocus the top dialog and report a tracking event. rootContainer must be set
 * before the first push.
 */
package com.bytedance.applog.devtools

import android.util.SparseArray
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout

object PageStack {

    lateinit var rootContainer: RelativeLayout
    val pageStack: SparseArray<FloatingPanel> = SparseArray()

    @Synchronized
    fun pop(callback: PanelCallback?) {
        val position = pageStack.size() - 1
        // The bottom page is never popped: with size 0 or 1 this returns, and with size 3 it
        // removes key 2 and reveals key 1.
        if (position < 1) return
        val current = pageStack[position]
        val animation = AnimationUtils.loadAnimation(current.view.context, R.anim.applog_devtools_fragment_exit_to_right)
        animation.setAnimationListener(PopAnimationListener(current, callback))
        current.view.startAnimation(animation)

        val currentPosition = position - 1
        val lastFragment = pageStack[currentPosition]
        lastFragment.view.apply {
            visibility = View.VISIBLE
            startAnimation(
                AnimationUtils.loadAnimation(
                    context,
                    R.anim.applog_devtools_fragment_enter_from_left
                )
            )
        }
        DevToolsPanel.instance?.setTitle(lastFragment.title)


        // The entry is deleted right away while the view stays attached until PopAnimationListener
        // runs, so size() already treats the page below as the top.
        pageStack.delete(position)

        if (!hasMultiplePages()) {
            DevToolsPanel.instance?.backButton?.visibility = View.GONE
        }
        DevToolsUtils.hideKeyboard()

        DevToolsDialog.factory.requestFocusTop()

        val currentTimeMillis = System.currentTimeMillis()
        // Duration is the time since the page's lastShownTime, e.g. shown at 1000 and left at 4500
        // gives 3500 ms.
        EventBuilder("stack_page_pop")
            .put("clz", current.javaClass.canonicalName)
            .put("title", current.title)
            .put("leave_time", currentTimeMillis)
            .put("duration", currentTimeMillis - current.lastShownTime)
            .report()
    }

    @Synchronized
    fun push(dialog: FloatingPanel) {
        val view = dialog.view
        rootContainer.addView(view)
        // Keys stay contiguous because push uses size() as the new key and pop deletes the highest
        // key.
        val position = this.pageStack.size()
        // The first page appears with no animation and nothing to hide.
        if (position > 0) {
            val lastView = pageStack.valueAt(position - 1).view
            lastView.startAnimation(
                AnimationUtils.loadAnimation(
                    view.context,
                    R.anim.applog_devtools_fragment_exit_to_left
                ).apply {
                    setAnimationListener(HideOnAnimationEnd(lastView))
                }
            )
            view.startAnimation(
                AnimationUtils.loadAnimation(
                    view.context,
                    R.anim.applog_devtools_fragment_enter_from_right
                )
            )
        }
        pageStack.put(position, dialog)
        DevToolsPanel.instance?.apply {
            setTitle(dialog.title)
            // Back appears only once a second page exists; pop hides it again.
            if (pageStack.size() > 1) {
                backButton?.visibility = View.VISIBLE
            }
        }
        DevToolsUtils.hideKeyboard()

        DevToolsDialog.factory.requestFocusTop()

        EventBuilder("stack_page_push")
            .put("clz", dialog.javaClass.canonicalName)
            .put("title", dialog.title)
            .put("enter_time", System.currentTimeMillis())
            .report()
    }

    class PopAnimationListener(
        val panel: FloatingPanel?,
        val callback: PanelCallback?
    ) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) { }

        /**
         * Hides and detaches the popped view, notifies the caller, then calls the popped panel's
         * onPop, where pages drop their observers.
         */
        override fun onAnimationEnd(animation: Animation?) {
            panel?.apply {
                val panelView = view
                panelView.visibility = View.GONE
                rootContainer.removeView(panelView)
                this@PopAnimationListener.callback?.onDismiss()
                onPop()
                // Inside apply, this is the popped panel, so this line notifies the panel's own
                // callback, while the line above notifies the one passed to pop.
                this.callback?.onDismiss()
            }
        }

        override fun onAnimationRepeat(animation: Animation?) { }
    }

    class HideOnAnimationEnd(val view: View) : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) { }

        override fun onAnimationEnd(animation: Animation?) {
            view.visibility = View.GONE
        }

        override fun onAnimationRepeat(animation: Animation?) { }
    }

    fun hasMultiplePages(): Boolean = pageStack.size() > 1
}
