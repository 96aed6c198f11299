/*
 * Console entry that records a five-second duration event named duration_5s on the current app's
 * AppLog instance each time its view is created. A start begins the event and a CountDownTimer,
 * which counts up in the tip each second and on finish stops the event with the start and stop
 * timestamps and clears the tip. The running flag rejects a second start until the timer finishes.
 */
package com.bytedance.applog.devtools

import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import com.bytedance.applog.IAppLogInstance
import org.json.JSONObject

class DurationEventEntry : DevToolsPage(
    R.drawable.applog_devtools_console_item_icon_play_event,
    "5s播放事件"
) {
    private val timer = object : CountDownTimer(5 * 1000, 1000) {
        override fun onFinish() {
            startParams.put("stop_at", System.currentTimeMillis())
            AppLogManager.getInstance(AppState.currentAppId.value)
                ?.stopDurationEvent("duration_5s", startParams)
            running = false
            setTip("")
        }

        override fun onTick(millisUntilFinished: Long) {
            // Counts elapsed seconds by integer division: with 3400 ms left, 3400 / 1000 = 3, so
            // the tip reads 2s.
            val t = 5 - millisUntilFinished / 1000
            setTip("${t}s")
        }
    }

    private var running = false

    private var startParams: JSONObject = JSONObject()

    override fun onCreateView(view: View) {
        if (running) {
            Toast.makeText(view.context, "正在采集，请等待~", Toast.LENGTH_SHORT).show()
        } else {
            running = true
            // A fresh object per run keeps the previous run's stop_at out of this run's
            // parameters.
            startParams = JSONObject()
            startParams.put("start_at", System.currentTimeMillis())
            AppLogManager.getInstance(AppState.currentAppId.value)
                ?.startDurationEvent("duration_5s")
            timer.start()

            Toast.makeText(view.context, "开始采集，5s后可重试", Toast.LENGTH_SHORT).show()
        }
    }
}
