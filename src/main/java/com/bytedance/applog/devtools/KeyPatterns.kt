package com.bytedance.applog.devtools

/**
 * Patterns for validating keys.
 */
object KeyPatterns {
    /**
     * Letters, digits and ._-$, 1 to 255 characters.
     */
    val KEY = Regex("^[A-Za-z0-9._$-]{1,255}$")
}
