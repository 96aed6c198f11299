/*
 * Saves the switch to preferences, then adds or removes ignore filters for the EVENT_V3 events
 * bav2b_page and bav2b_click in the shared EventLogViewModel. It then stores the new state and
 * reports the change as a settings event.
 */
package com.bytedance.applog.devtools

class BavIgnoreItem(enable: Boolean) : BooleanSetting("不显示全埋点事件", enable) {
    override fun setSwitchOn(b: Boolean) {
        LocalStore.prefs?.edit()?.putBoolean("ignore_bav_event_switch", b)?.apply()
        if (b) {
            EventLogViewModel.getInstance().addIgnoredEvent(IgnoredEvent("EVENT_V3", "", "bav2b_page"))
            EventLogViewModel.getInstance().addIgnoredEvent(IgnoredEvent("EVENT_V3", "", "bav2b_click"))
        } else {
            EventLogViewModel.getInstance().removeIgnoredEvent(IgnoredEvent("EVENT_V3", "", "bav2b_page"))
            EventLogViewModel.getInstance().removeIgnoredEvent(IgnoredEvent("EVENT_V3", "", "bav2b_click"))
        }
        isOn = b
        EventBuilder("settings")
            .put("ignore_bav_event_switch", b)
            .report()
    }
}
