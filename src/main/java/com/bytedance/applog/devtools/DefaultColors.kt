package com.bytedance.applog.devtools

import android.graphics.Color

/**
 * Colours used where a view's attributes give none.
 */
object DefaultColors {
    /**
     * Parsed again on each call, returning an opaque ARGB int.
     */
    fun tagBackground() = Color.parseColor("#F2F3F5")
}
