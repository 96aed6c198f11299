/*
 * Base for settings that choose one string from options; subclasses handle a choice in onSelect.
 */
package com.bytedance.applog.devtools

abstract class SelectionItem(
    label: String,
    defaultValue: String,
    items: List<String>
) : SettingItem(label) {

    var options: List<String> = items
    var selectedValue: String = defaultValue

    abstract fun onSelect(value: String)
}
