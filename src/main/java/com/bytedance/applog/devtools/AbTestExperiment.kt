package com.bytedance.applog.devtools

/**
 * One AB experiment of an app, as listed by the OpenAPI; times are in seconds.
 */
class AbTestExperiment(val appId: String, val id: Int, val name: String, val source: AbTestSource) {
    var description: String? = null
    /**
     * A new experiment is DEBUG until status is set.
     */
    var status = ExperimentStatus.DEBUG
    var startTime: Long? = null
    var endTime: Long? = null
    /**
     * Starts empty and can be filled after construction.
     */
    var versions: MutableList<AbTestVersion> = mutableListOf()

    /**
     * Name of the version this device is in, null when none.
     */
    var currentVersion: String? = null

    /**
     * True when the version was chosen locally instead of by the server.
     */
    var modified = false

    /**
     * When the experiment was last opened in the panel, 0 or null when never.
     */
    var viewTime: Long? = null
}
