/*
 * Wires a DevToolsDialog's root and content views: the root background starts fully transparent,
 * content is offset by the dialog level and bottom-padded by the factory's status bar offset, and
 * root taps dismiss only cancelable pages. On show, content is placed at the root height and
 * PanelSlideRunnable is posted with that start; back presses are consumed only after show, popping
 * the panel's page stack when it has several pages, otherwise dismissing.
 */
package com.bytedance.applog.devtools

import android.view.View
import com.bytedance.applog.devtools.ui.component.DialogContentView
import com.bytedance.applog.devtools.ui.component.DialogRootView
import kotlin.math.roundToInt

internal class DialogController(
    val dialog: DevToolsDialog,
    level: Int
) {
    val rootView: DialogRootView
    val contentView: DialogContentView
    var shown = false

    init {
        rootView = dialog.view.findViewById(R.id.box_root)
        contentView = dialog.view.findViewById(R.id.content)
        applyBackgroundAlpha(rootView, 0.0f)
        // Each level adds 30 to topLess, e.g. level 2 gives 60.
        contentView.topLess = level * 30
        rootView.setOnClickListener {
            if (dialog.page.isCancelable()) {
                dialog.dismiss()
            }
        }
        val cp = intArrayOf(
            contentView.paddingLeft,
            contentView.paddingTop,
            contentView.paddingRight,
            contentView.paddingBottom
        )
        val bounds = dialog.visibleBounds
        val bottomInset = DevToolsDialog.factory.getStatusBarOffset()
        // The original paddings are kept and only the bottom grows, e.g. bottom 16 with offset 24
        // becomes 40.
        if (bottomInset > 0) {
            contentView.setPadding(cp[0], cp[1], cp[2], cp[3] + bottomInset)
        } else {
            contentView.setPadding(cp[0], cp[1], cp[2], cp[3])
        }
        rootView.setListener(object : DialogEventListener {
            override fun onShow() {
                shown = true
                dialog.showContent(contentView)
                rootView.visibility = View.VISIBLE
                val top = DevToolsDialog.factory.rootHeight.toFloat()
                contentView.setY(top)
                contentView.post(
                    PanelSlideRunnable(
                        this@DialogController,
                        top
                    )
                )
            }

            override fun onDismiss() {
            }

            override fun onBackPressed(): Boolean {
                if (shown) {
                    // With the keyboard up, back is swallowed without closing anything.
                    if (ActivityTracker.keyboardVisible) {
                        return true
                    }
                    if (dialog == DevToolsPanel.instance?.dialogWeakRef?.get()
                        && PageStack.hasMultiplePages()
                    ) {
                        PageStack.pop(null)
                    } else {
                        dialog.dismiss()
                    }
                    return true
                }
                return false
            }
        })
    }

    fun applyBackgroundAlpha(v: View, aValue: Float) {
        val background = v.background.mutate()
        // Alpha 0..1 maps to 0..255, e.g. 0.5 rounds to 128; mutate keeps the change off drawables
        // sharing this state.
        background.alpha = (aValue * 255).roundToInt()
    }
}
