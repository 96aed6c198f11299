package com.bytedance.applog.devtools

/**
 * Request method of a captured request; ALL is the "any method" filter.
 */
enum class HttpMethod { ALL, GET, POST }
