/*
 * Sort direction: ASC means ascending, DESC means descending.
 */
package com.bytedance.applog.devtools

enum class SortOrder {
    ASC,
    DESC
}
