package com.bytedance.applog.devtools

import org.json.JSONObject

/**
 * Copies a config card's JSON as text.
 */
class ConfigCopyListener(private val json: JSONObject) : CopyTextSource {
    /**
     * Serialized when the copy happens, so later changes to the JSON are included.
     */
    override fun copyText(): String? = json.toString()
}
