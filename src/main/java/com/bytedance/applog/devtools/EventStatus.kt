package com.bytedance.applog.devtools

/**
 * Steps an event passes through in the SDK, in order; the ordinal is the status filter's value.
 */
enum class EventStatus { COLLECTED, ACCEPTED, DB_SAVED, PACKED, UPLOADED, UPLOAD_FAILED }
