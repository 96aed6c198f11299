package com.bytedance.applog.devtools

/**
 * Panel settings held in memory; ActivityTracker loads them from LocalStore and the settings
 * pages change them.
 */
object DevToolsConfig {
    /**
     * 1 shows the floating button, 0 hides it.
     */
    var floatingButtonVisible = 1

    /**
     * 1 shows the floating event list, 0 hides it, -1 means not set yet.
     */
    var floatingEventListVisible = -1

    /**
     * How many of the latest events the floating list shows.
     */
    var floatingEventListSize = 10

    /**
     * Most events kept in the list; Int.MAX_VALUE means no limit.
     */
    var cacheEventMaxNum = 2000
}
