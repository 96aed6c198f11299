package com.bytedance.applog.devtools

/**
 * A captured request is REQUESTING until its response arrives.
 */
enum class RequestState { REQUESTING, COMPLETED }
