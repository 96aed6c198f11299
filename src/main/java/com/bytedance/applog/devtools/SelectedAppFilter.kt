package com.bytedance.applog.devtools

/**
 * Predicate that keeps only log entries whose non-empty app id equals the currently selected app
 * id.
 */
object SelectedAppFilter : (LogEntry) -> Boolean {

    override fun invoke(entry: LogEntry): Boolean {
        val appId = entry.getNonEmptyAppId()
        return appId != null && appId == AppState.currentAppId.value
    }
}
