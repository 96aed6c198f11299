package com.bytedance.applog.devtools

import com.bytedance.applog.AppLog

/**
 * Switch for the SDK's devtools mode, in which the SDK reports its apps and events to the panel.
 */
class DebugSwitchItem(enable: Boolean) : BooleanSetting("开启调试", enable) {
    override fun setSwitchOn(b: Boolean) {
        // The SDK switch goes first, then isOn, and each call is reported, even when the value is
        // unchanged.
        AppLog.setDevToolsEnable(b)
        isOn = b
        EventBuilder("settings")
            .put("devtools_enable", b)
            .report()
    }
}
