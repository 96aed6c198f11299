package com.bytedance.applog.devtools

class LogResultFilter(
    val sf: ScanItem,
    val f: (String, Any?) -> Boolean
) : ResultFilter {

    override fun matches(s: String): Boolean {
        // Tests the input string against the scan item's key, not the item itself.
        return f.invoke(s, sf.key)
    }
}
