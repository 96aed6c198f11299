/*
 * The two experiment filter choices, each carrying its display label.
 */
package com.bytedance.applog.devtools

enum class EventFilterType(val label: String) {
    ALL("全部实验"),
    HIT("已命中实验");
}
