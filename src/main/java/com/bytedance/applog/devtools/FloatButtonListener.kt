package com.bytedance.applog.devtools

/**
 * Entry button click shows or hides the console.
 */
class FloatButtonListener : DevToolsEntryListener {
    override fun onClick(button: FloatingEntryView) {
        DevToolsConsole.toggle()
    }
}
