package com.bytedance.applog.devtools

import android.widget.Toast

/**
 * Tells the user, on the UI thread, that the event metadata was fetched.
 */
class MetaFetchSucceededTask(private val action: MetaDataClickListener.MetaDataFetchAction) : Runnable {
    override fun run() {
        // Short toast for success; the failure toast stays longer.
        Toast.makeText(action.outer.fragment.context, "元数据获取成功", Toast.LENGTH_SHORT).show()
    }
}
