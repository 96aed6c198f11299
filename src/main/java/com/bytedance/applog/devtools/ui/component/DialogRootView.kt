/*
 * Acts as the root view of a dialog and forwards its lifecycle and back key to a
 * DialogEventListener. Attaching reports onShow, and detaching reports onDismiss before the
 * superclass runs. The back key is offered to the listener before normal dispatch.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import com.bytedance.applog.devtools.DialogEventListener

class DialogRootView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {
    /**
     * Takes focus at construction so that key events, including back, are dispatched to this view.
     */
    init {
        this.isFocusableInTouchMode = true
        this.isFocusable = true
        requestFocus()
    }

    private var listener: DialogEventListener? = null

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (this.isAttachedToWindow) {
                // Only the release of back counts, and only while the view is attached. If
                // onBackPressed returns false or no listener is set, the event continues to normal
                // dispatch.
                if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
                    listener?.apply {
                        if (onBackPressed()) {
                            return true
                        }
                    }
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        listener?.onShow()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onDetachedFromWindow() {
        listener?.onDismiss()
        super.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
    }

    /**
     * A listener set after the view is attached misses the onShow for that attach.
     */
    fun setListener(ls: DialogEventListener) {
        listener = ls
    }
}
