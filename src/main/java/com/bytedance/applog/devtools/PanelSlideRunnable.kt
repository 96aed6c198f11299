/*
 * Slides the dialog content so that its bottom edge lands at targetTop, over 300 ms with a
 * decelerating curve. In parallel, it fades the root background alpha from 0 to 1 over the same
 * 300 ms.
 */
package com.bytedance.applog.devtools

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.os.Build
import android.view.animation.DecelerateInterpolator

internal class PanelSlideRunnable(private val host: DialogController, private val targetTop: Float) : Runnable {
    override fun run() {
        val start = host.contentView.y
        // The end y is the top edge of the content. For example, targetTop 1000 and height 400
        // give y = 600.
        val end = targetTop - host.contentView.height
        val animator = ObjectAnimator.ofFloat(host.contentView, "y", start, end)
        animator.duration = 300
        // setAutoCancel needs API 18 and cancels other running animators on the same target and
        // property, so repeated runs do not fight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            animator.setAutoCancel(true)
        }
        animator.interpolator = DecelerateInterpolator(2.0f)
        animator.start()
        val backgroundAlpha = ValueAnimator.ofFloat(0f, 1f)
        backgroundAlpha.duration = 300
        backgroundAlpha.addUpdateListener {
            host.applyBackgroundAlpha(host.rootView, it.animatedValue as Float)
        }
        backgroundAlpha.start();
    }
}
