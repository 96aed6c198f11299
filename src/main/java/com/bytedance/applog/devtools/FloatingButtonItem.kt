/*
 * The "显示悬浮按钮" switch shows or hides the floating button, updates isOn, then reports a settings
 * event.
 */
package com.bytedance.applog.devtools

class FloatingButtonItem(enable: Boolean) : BooleanSetting("显示悬浮按钮", enable) {
    override fun setSwitchOn(b: Boolean) {
        AppLogDevTools.setFloatingButtonVisible(b)
        isOn = b
        EventBuilder("settings")
            .put("floating_button_visible", b)
            .report()
    }
}
