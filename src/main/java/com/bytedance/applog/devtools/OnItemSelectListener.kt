/*
 * Callback that receives the picked item as its string.
 */
package com.bytedance.applog.devtools

interface OnItemSelectListener {
    fun onItemSelected(item: String)
}
