/*
 * Caps this layout's height at a share of the dialog root's available height. onMeasure reads the
 * static root layout and activity held by DevToolsDialog and passes an AT_MOST height spec to
 * RelativeLayout.
 */
package com.bytedance.applog.devtools.ui.component

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.bytedance.applog.devtools.DevToolsDialog

class DialogContentView(context: Context, attrs: AttributeSet?) : RelativeLayout(context, attrs) {

    /**
     * Pixels subtracted from the height cap after scaling.
     */
    var topLess: Int = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Available height is the root's measured height minus the display cutout's top and bottom
        // safe insets on API 28 and above. It is 0 when either reference is unset.
        val height =
            if (DevToolsDialog.rootFrameLayout != null && DevToolsDialog.activityRef != null) {
                val insets = Rect()
                if (DevToolsDialog.activityRef != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    DevToolsDialog.activityRef!!.get()!!.window.decorView.rootWindowInsets?.displayCutout?.apply {
                        insets.set(safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom)
                    }
                }
                (DevToolsDialog.rootFrameLayout!!.get()!!.measuredHeight - insets.bottom - insets.top)
            } else {
                0
            }
        // Uses 0.8 of that height when the root is wider than factory.rootHeight, else 0.9. For
        // example, 2000px available and a wider root give a cap of 1600 - topLess.
        super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
                (height * if ((if (DevToolsDialog.rootFrameLayout != null && DevToolsDialog.activityRef != null) {
                        DevToolsDialog.rootFrameLayout!!.get()!!.measuredWidth
                    } else {
                        0
                    }) > DevToolsDialog
                        .factory.rootHeight
                ) 0.8 else 0.9).toInt() - topLess, MeasureSpec.AT_MOST
            )
        )
    }
}
