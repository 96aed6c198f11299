package com.bytedance.applog.devtools

import android.graphics.Color

/**
 * Text colours of an experiment by its state.
 */
object StatusColors {
    /**
     * Parsed once, when the object is first used.
     */
    val normal = Color.parseColor("#1D2129")
    val ended = Color.parseColor("#C9CDD4")
}
