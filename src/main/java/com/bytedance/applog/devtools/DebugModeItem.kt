package com.bytedance.applog.devtools

/**
 * Switch for the list of latest events shown beside the floating button.
 */
class DebugModeItem(enable: Boolean) : BooleanSetting("悬浮显示最新埋点", enable) {
    override fun setSwitchOn(b: Boolean) {
        // The floating list is switched first, then isOn, and the change is reported on every
        // call, even when the value is unchanged.
        AppLogDevTools.setFloatingButtonEventVisible(b)
        isOn = b
        EventBuilder("settings")
            .put("floating_event_list_visible", b)
            .report()
    }
}
