/*
 * Saves the switch to preferences, then adds or removes an ignore filter for TRACE events named
 * applog_trace. It then stores the new state and reports the change as a settings event.
 */
package com.bytedance.applog.devtools

class TraceIgnoreItem(enable: Boolean) : BooleanSetting("不显示监控事件", enable) {
    override fun setSwitchOn(b: Boolean) {
        LocalStore.prefs?.edit()?.putBoolean("ignore_trace_event_switch", b)?.apply()
        if (b) {
            EventLogViewModel.getInstance().addIgnoredEvent(IgnoredEvent("TRACE", "", "applog_trace"))
        } else {
            EventLogViewModel.getInstance().removeIgnoredEvent(IgnoredEvent("TRACE", "", "applog_trace"))
        }
        isOn = b
        EventBuilder("settings")
            .put("ignore_trace_event_switch", b)
            .report()
    }
}
