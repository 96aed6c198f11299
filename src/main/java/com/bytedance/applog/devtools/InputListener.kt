package com.bytedance.applog.devtools

/**
 * Receives the text submitted from an EditTextDialog.
 */
internal interface InputListener {
    /**
     * Called with the dialog's text when the user submits it.
     */
    fun onInput(text: String)
}
