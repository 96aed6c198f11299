package com.bytedance.applog.devtools

/**
 * Gives the text that a card's copy button puts on the clipboard.
 */
interface CopyTextSource {
    /**
     * Nullable, so an implementation can return nothing to copy.
     */
    fun copyText(): String?
}
