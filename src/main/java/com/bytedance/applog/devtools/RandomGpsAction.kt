/*
 * Console page that, when its view is created, sets a random coordinate on the AppLogManager for
 * the current app id. It then shows the coordinate in a toast and as the page tip.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import kotlin.math.abs
import kotlin.random.Random

class RandomGpsAction : DevToolsPage(R.drawable.applog_devtools_console_item_icon_gps_random, "随机GPS坐标") {

    override fun onCreateView(view: View) {

        // nextFloat lies in [0, 1), so latitude falls in [0, 90) and longitude in [0, 180).
        val latitude = abs(Random.nextFloat() * 90)
        val longitude = abs(Random.nextFloat() * 180)
        val appId = AppState.currentAppId.value
        AppLogManager.getInstance(appId)?.setGPSLocation(latitude, longitude, "WGS84")
        Toast.makeText(view.context, "已设置随机GPS坐标：$latitude,$longitude", Toast.LENGTH_SHORT).show()
        setTip("$latitude,$longitude")
    }
}
