/*
 * Console action that flushes the current app's logs, then blocks further flushes for ten seconds
 * while a timer shows the remaining seconds as its tip.
 */
package com.bytedance.applog.devtools

import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import com.bytedance.applog.AppLogManager
import com.bytedance.applog.IAppLogInstance

class FlushLogAction : DevToolsPage(R.drawable.applog_devtools_console_item_icon_flush,
    "Flush埋点") {
    private var flushing = false
    private val cooldownTimer = object : CountDownTimer(10000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division truncates, so 9500 ms shows "9s".
            val second = millisUntilFinished / 1000
            setTip("${second}s")
        }

        override fun onFinish() {
            flushing = false
            setTip("")
        }
    }

    override fun onCreateView(view: View) {
        // A tap during the cooldown only shows a wait toast.
        if (flushing) {
            Toast.makeText(view.context, "请稍后~", Toast.LENGTH_SHORT).show()
        } else {
            flushing = true
            val appId = AppState.currentAppId.value
            // If no instance exists for the app id, nothing is flushed, but the cooldown still
            // starts.
            AppLogManager.getInstance(appId)?.flush()
            cooldownTimer.start()
            Toast.makeText(view.context, "flush成功，10s后可重试",
                Toast.LENGTH_SHORT).show()
        }
    }
}
