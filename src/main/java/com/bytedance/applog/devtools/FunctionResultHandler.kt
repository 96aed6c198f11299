package com.bytedance.applog.devtools

import android.content.Context

/**
 * Adapts a function of the scanned text and the scan item's context to ScanResultHandler.
 */
class FunctionResultHandler(
    val scanItem: ScanItem,
    val function: (String, Context?) -> Boolean
) : ScanResultHandler {

    /**
     * The context passed on may be null.
     */
    override fun handle(s: String): Boolean {
        // Tests the input string with the scan item's context.
        return function.invoke(s, scanItem.context)
    }
}
