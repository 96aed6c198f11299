package com.bytedance.applog.devtools

/**
 * Search scope of the events tab: name and content, or the event name alone.
 */
enum class EventFilterScope { ALL, NAME }
