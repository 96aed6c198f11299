package com.bytedance.applog.devtools

import com.bytedance.applog.devtools.ui.StatusFragment

/**
 * Status row "数据本地缓存": normal once the SDK saved an event of the app to its database (nameOptions).
 */
internal class EventCountObserver(
    fragment: StatusFragment,
    appId: String,
    rows: MutableMap<String, String>
) : EventStatusObserver(fragment, appId, rows, "数据本地缓存")
