/*
 * Base row for the settings list, holding the label it shows.
 */
package com.bytedance.applog.devtools

open class SettingItem(val label: String)
