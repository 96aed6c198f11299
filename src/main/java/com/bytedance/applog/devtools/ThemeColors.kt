package com.bytedance.applog.devtools

import android.graphics.Color

/**
 * The panel's theme colour and its normal text colour.
 */
object ThemeColors {
    val primary = Color.parseColor("#1664FF")

    /**
     * Same value as primary.
     */
    fun highlightColor(): Int = primary

    fun normalColor(): Int = StatusColors.normal
}
