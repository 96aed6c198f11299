/*
 * Told the new sort order whenever the user changes it.
 */
package com.bytedance.applog.devtools

interface OnSortChangeListener {
    fun onSortChanged(order: SortOrder)
}
