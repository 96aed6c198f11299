package com.bytedance.applog.devtools

import android.util.Log
import android.view.View
import androidx.lifecycle.Observer

class NetworkCaptureConsoleItem : ClickableConsoleItem(R.drawable.applog_devtools_console_item_icon_network, "网络抓包", NetworkCaptureClickListener) {
    object NetworkCaptureClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            FloatingPanel.show(NetworkFragment())
        }
    }

    override fun onAttach() {
        // The observer is registered forever and never removed; each update is handed to the
        // throttler, so only the latest list within its delay is shown.
        NetworkLogStore.getInstance().networksData.observeForever(object: Observer<List<Condition>> {
            override fun onChanged(networks: List<Condition>) {
                Log.i("AAAAAA", "${networks.size}")
                throttler.runDelayed(ListUpdateAction(this@NetworkCaptureConsoleItem, networks))
            }

        })
    }
}
