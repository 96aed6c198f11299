package com.bytedance.applog.devtools

/**
 * One declared property of an event: its name and value type ("STRING", "INT", "BOOLEAN").
 */
class ParamMeta(val name: String, val type: String)
