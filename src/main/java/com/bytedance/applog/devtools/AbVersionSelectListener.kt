package com.bytedance.applog.devtools

/**
 * Choice of a version in an experiment's version list.
 */
interface AbVersionSelectListener {
    /**
     * Passes the version's id, not its name or list position.
     */
    fun onVersionSelected(versionId: Int)
}
