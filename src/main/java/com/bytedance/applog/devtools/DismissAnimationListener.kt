package com.bytedance.applog.devtools

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Runs the dialog's clean-up once its dismiss animation ends.
 */
internal class DismissAnimationListener(
    private val holder: DialogController,
    private val onEnd: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Also runs after a cancel, since a cancelled Animator still calls onAnimationEnd.
        onEnd()
    }
}
