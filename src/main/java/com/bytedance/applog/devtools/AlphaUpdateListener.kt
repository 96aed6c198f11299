package com.bytedance.applog.devtools

import android.animation.ValueAnimator

/**
 * Applies each animated value as the dialog background's alpha.
 */
internal class AlphaUpdateListener(private val holder: DialogController) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values; any other type makes this cast throw.
        holder.applyBackgroundAlpha(holder.rootView, animation.animatedValue as Float)
    }
}
