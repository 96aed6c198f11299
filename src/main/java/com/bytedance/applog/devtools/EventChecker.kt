/*
 * Checks event names and property values against a per-app map of known events and returns short
 * display strings. eventMap, keyed by event name, holds each event's ParamsEntry with its
 * properties and status. Both checks return null for names or keys that are skipped, "" when
 * nothing needs reporting, and otherwise a message prefixed "W:" or "T:". While eventMap is empty,
 * only key syntax is checked. One checker per app id is kept in the companion map.
 */
package com.bytedance.applog.devtools

import java.util.Locale

class EventChecker(val appId: String) {

    internal val eventMap: MutableMap<String, ParamsEntry> = mutableMapOf()

    fun getEventKeys(event: String): List<String> {
        val eventConfig = eventMap[event]
        return (eventConfig?.properties ?: mapOf()).keys.toList()
    }

    /**
     * 预校验keys，返回仅供展示的校验信息
     */
    fun validateEventName(event: String): String? {
        // Reserved names are matched after uppercasing with Locale.ROOT, so case does not matter.
        // They return null, meaning nothing to show, which differs from "" meaning the name
        // passed.
        if (DevToolsUtils.RESERVED_EVENT_NAMES.contains(event.uppercase(Locale.ROOT))) {
            return null
        }
        // A filled map adds the "new event" notes. An empty map means only the key rules below
        // apply.
        if (eventMap.isNotEmpty()) {
            if (!eventMap.containsKey(event)) {
                var validateKey = validateKey(event)
                if (validateKey != null) {
                    validateKey = "W:新增事件，且$validateKey"
                }
                // For example, an unknown "$x" gives "W:新增事件，且" followed by the prefix-conflict
                // text, while an unknown "my_event" gives "T:新增事件".
                return validateKey ?: "T:新增事件"
            }
        } else {
            val validateKey = validateKey(event)
            if (validateKey != null) {
                return "W:$validateKey"
            }
        }
        val eventConfig = eventMap[event]
        // Only a known event whose status is exactly 0 gets the disabled warning; any other status
        // falls through to "".
        if (eventConfig != null && eventConfig.status == 0) {
            return "W:事件已被禁用"
        }
        return ""
    }

    /**
     * 预校验property content，返回仅供展示的校验信息
     */
    fun validateProperty(event: String, key: String, value: Any?): String? {
        if (DevToolsUtils.RESERVED_EVENT_NAMES.contains(event.uppercase(Locale.ROOT))) {
            return null
        }
        // Hidden keys are compared lowercased and skipped entirely, returning null.
        if (DevToolsUtils.HIDDEN_PROPERTY_KEYS.contains(key.lowercase(Locale.ROOT))) {
            return null
        }
        if (eventMap.isNotEmpty()) {
            // An event absent from a non-empty map gets no property check and ends with "".
            val eventConfig = eventMap[event]
            if (eventConfig != null) {
                if (!eventConfig.properties.containsKey(key)) {
                    var validateKey = validateKey(key)
                    if (validateKey != null) {
                        validateKey = "W:新增属性，且$validateKey"
                    }
                    return validateKey ?: "T:新增属性"
                } else {

                    val propertyConfig = eventConfig.properties[key]
                    val type = propertyConfig?.type?.uppercase(Locale.ROOT)
                    // Types are compared uppercased; a null type or any type other than these
                    // three passes with "".
                    when (type) {
                        "STRING" -> {
                            if (value !is String) {
                                return "W:属性值类型错误:String，上报后会被强制转换"
                            }
                        }

                        "INT" -> {
                            if (value !is Int) {
                                // A value that is not an Int still passes when its string parses
                                // as a double, so "3.5" passes, while "abc" or null (toString
                                // gives "null") throws and returns the Integer warning.
                                try {
                                    value.toString().toDouble()
                                } catch (t: Throwable) {
                                    return "W:属性值类型错误:Integer"
                                }
                            }
                        }

                        "BOOLEAN" -> {
                            val list = listOf("true", "false")
                            // Passes Boolean true/false and strings like "TRUE". A null value
                            // becomes "null" and is warned.
                            if (!list.contains(value.toString().lowercase(Locale.ROOT))) {
                                return "W:属性值类型错误:Boolean"
                            }
                        }
                    }
                }
            }
        } else {
            val validateKey = validateKey(key)
            if (validateKey != null) {
                return "W:$validateKey"
            }
        }
        return ""
    }

    /**
     * The pattern is tested first, so a key that is both too long and starts with "$" reports only
     * the pattern message.
     */
    private fun validateKey(key: String): String? {
        if (!KeyPatterns.KEY.matches(key)) {
            return "KEY不合法（支持字母数字._-，且不超过255个字符）"
        }
        if (key.startsWith("$") || key.startsWith("__")) {
            return "KEY与系统预留KEY名规则冲突"
        }
        return null
    }

    companion object {

        /**
         * Entries are added per app id and never removed here.
         */
        private val instances = mutableMapOf<String, EventChecker>()
        /**
         * Locked as a whole, so two callers never build two checkers for the same id and no read
         * meets a write of the map.
         */
        @Synchronized
        fun getInstance(appId: String): EventChecker {
            if (!instances.contains(appId)) {
                synchronized(instances) {
                    if (!instances.contains(appId)) {
                        instances[appId] = EventChecker(appId)
                    }
                }
            }
            return instances[appId]!!
        }
    }
}
