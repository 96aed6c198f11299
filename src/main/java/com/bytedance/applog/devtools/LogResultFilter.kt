package com.bytedance.applog.devtools

import android.content.Context

class LogResultFilter(
    val sf: ScanItem,
    val f: (String, Context?) -> Boolean
) : ScanResultHandler {

    override fun handle(s: String): Boolean {
        // Tests the input string with the scan item's context.
        return f.invoke(s, sf.context)
    }
}
