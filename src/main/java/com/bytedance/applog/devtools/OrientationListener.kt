/*
 * Reports screen orientation changes to DevToolsStatus by comparing the default display's width
 * and height on each orientation callback.
 */
package com.bytedance.applog.devtools

import android.content.Context
import android.view.OrientationEventListener
import android.view.WindowManager

internal class OrientationListener(private val context: Context): OrientationEventListener(context) {
    /**
     * 0 until the first callback, then 2 for landscape and 1 for portrait; status is set only when
     * this flips, so repeated landscape callbacks set horizontal once.
     */
    private var orientation = 0
    override fun onOrientationChanged(i: Int) {
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        val display = windowManager?.defaultDisplay
        if (display != null) {
            when {
                display.width > display.height -> {
                    if (orientation != 2) DevToolsStatus.companion.getInstance().setStatus("horizontal")
                    orientation = 2
                }
                // Reached for any display that is not wider than tall, including a square one.
                orientation != 1 -> {
                    DevToolsStatus.companion.getInstance().setStatus("vertical")
                    orientation = 1
                }
            }
        }
    }
}
