package com.bytedance.applog.devtools

/**
 * The side of the anchor that a PopupMenu aligns to.
 */
enum class MenuPosition { LEFT, RIGHT }
