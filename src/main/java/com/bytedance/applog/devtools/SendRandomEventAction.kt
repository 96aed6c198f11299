/*
 * Console entry that records a v3 event named random_e_<n> on the current app, with a "time"
 * parameter in epoch seconds. It then toasts the name and shows it as the tip.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import org.json.JSONObject
import kotlin.random.Random

class SendRandomEventAction : DevToolsPage(R.drawable.applog_devtools_console_item_icon_send_event, "发送随机事件") {

    private var lastEventName: String? = null

    override fun onCreateView(view: View) {
        val random = Random.nextInt(1, 99999)
        lastEventName = "random_e_${random}"
        val params = JSONObject()
        params.put("time", System.currentTimeMillis() / 1000)
        // Multiples of 10, about one draw in ten, also attach a large big_params value.
        if (random % 10 == 0) {
            val sb = StringBuilder()
            // The range is inclusive, so the numbers 0 through 10240 are appended back to back.
            for (i in 0..10240) {
                sb.append(i)
            }
            params.put("big_params", sb)
        }

        AppLogManager.getInstance(AppState.currentAppId.value)?.onEventV3(lastEventName!!, params)
        Toast.makeText(view.context, "已采集随机埋点：${lastEventName}", Toast.LENGTH_SHORT).show()
        setTip(lastEventName!!)
    }
}
