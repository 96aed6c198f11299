package com.bytedance.applog.devtools

/**
 * Tap on an experiment in the AB list.
 */
interface AbInfoCallback {
    /**
     * Called with the tapped experiment object from the list.
     */
    fun onAbInfoClick(abInfo: AbTestExperiment)
}
