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

    override fun observeData() {
        // The observer is registered forever and never removed; each update is handed to uiHandler
        // so the list refresh runs on that handler's thread.
        NetworkLogStore.getInstance().networksData.observeForever(object: Observer<List<NetworkLogEntry>> {
            override fun onChanged(networks: List<NetworkLogEntry>) {
                Log.i("AAAAAA", "${networks.size}")
                uiHandler.post(ListUpdateAction(this@NetworkCaptureConsoleItem, networks))
            }

        })
    }
}
