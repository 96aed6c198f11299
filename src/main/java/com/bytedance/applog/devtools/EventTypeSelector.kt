/*
 * Maps a selected label to its EventFilterType and refreshes the current app's AB view model;
 * unknown labels, or no app id, do nothing.
 */
package com.bytedance.applog.devtools

object EventTypeSelector : Function1<String, Unit> {
    override fun invoke(selected: String) {
        val appId = AppState.currentAppId.value ?: return
        val type = EventFilterType.values().firstOrNull { it.label == selected } ?: return
        AbTestViewModel.get(appId).run {
            filterType = type
            refreshVisible()
        }
    }
}
