package com.bytedance.applog.devtools.ui

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.component.DropMenu

/**
 * Replaces the type menu's items with the posted options; an empty list keeps the current items.
 */
class TypeObserver(private val drop: DropMenu) : Observer<List<String>> {
    override fun onChanged(options: List<String>) {
        // An empty list is never passed to setItems, so a post can't clear the menu.
        if (options.isNotEmpty()) {
            drop.setItems(options)
        }
    }
}
