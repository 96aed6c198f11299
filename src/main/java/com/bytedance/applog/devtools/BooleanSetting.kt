/*
 * Base for on/off settings; a null initial value starts as off.
 */
package com.bytedance.applog.devtools

abstract class BooleanSetting(label: String, initial: Boolean?)
    : SettingItem(label) {

    var isOn = initial == true

    abstract fun setSwitchOn(b: Boolean)
}
