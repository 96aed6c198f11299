/*
 * Gives each thread its own millisecond-precision SimpleDateFormat, since one instance must not be
 * shared across threads.
 */
package com.bytedance.applog.devtools

import java.text.SimpleDateFormat

class DateFormatHolder : ThreadLocal<SimpleDateFormat>() {
    override fun initialValue(): SimpleDateFormat {
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    }
}
