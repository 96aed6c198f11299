package com.bytedance.applog.devtools

/**
 * A tap on one of the panel's own buttons, with no view passed on.
 */
interface ClickListener {
    /**
     * No view is passed, so a single listener cannot tell buttons apart.
     */
    fun onClick()
}
