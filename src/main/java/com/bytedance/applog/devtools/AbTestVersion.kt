package com.bytedance.applog.devtools

import org.json.JSONObject

/**
 * One version of an AB experiment, with the config it hands out.
 */
class AbTestVersion(val id: Int, val name: String) {
    var description: String? = null
    var selected = false
    /**
     * Null when the version hands out no config.
     */
    var config: JSONObject? = null
}
