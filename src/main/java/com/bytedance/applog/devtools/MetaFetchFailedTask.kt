package com.bytedance.applog.devtools

import android.widget.Toast

/**
 * Tells the user, on the UI thread, that no event metadata came back, and to check the AK&SK.
 */
class MetaFetchFailedTask(private val action: MetaDataClickListener.MetaDataFetchAction) : Runnable {
    override fun run() {
        // The context is read when the task runs, not when it is posted.
        Toast.makeText(action.outer.fragment.context, "元数据获取失败，请检查AK&SK是否正确", Toast.LENGTH_LONG).show()
    }
}
