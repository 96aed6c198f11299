package com.bytedance.applog.devtools

import org.json.JSONObject
import java.util.Locale

/**
 * A rule of the event filter: it hides the event with this id or, when the id is empty, every
 * event of this name.
 */
class IgnoredEvent(val type: String, val id: String, val name: String) {
    /**
     * Type and name compare case-insensitively, id exactly.
     */
    override fun equals(other: Any?): Boolean {
        // Any object that is not an IgnoredEvent, including null, is unequal.
        if (other is IgnoredEvent) {
            return other.name.equals(name, ignoreCase = true)
                    && other.id == id
                    && other.type.equals(type, ignoreCase = true)
        }
        return false
    }

    override fun hashCode(): Int {
        // Uppercasing with Locale.ROOT mirrors the case-insensitive equals, so "a"/"A" hash alike
        // regardless of device locale.
        var result = type.uppercase(Locale.ROOT).hashCode()
        // Id is hashed as is, matching its exact comparison in equals.
        result = 31 * result + id.hashCode()
        result = 31 * result + name.uppercase(Locale.ROOT).hashCode()
        return result
    }

    override fun toString(): String {
        // Gives the rule as a JSON object with type, id and name, e.g.
        // {"type":"a","id":"","name":"b"}.
        val json = JSONObject()
        json.put("type", type)
        json.put("id", id)
        json.put("name", name)
        return json.toString()
    }
}
