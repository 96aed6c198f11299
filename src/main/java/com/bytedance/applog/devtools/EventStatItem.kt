/*
 * One event name's occurrence count and summed JSON text length.
 */
package com.bytedance.applog.devtools

class EventStatItem(val name: String, val count: Int, val totalLength: Long)
