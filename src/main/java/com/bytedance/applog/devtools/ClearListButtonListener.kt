/*
 * Clearing the captured network list takes two taps: the clear button opens a confirmation dialog,
 * and only its confirm button empties the shared store and refreshes the list.
 */
package com.bytedance.applog.devtools

import android.view.View

class ClearListButtonListener : View.OnClickListener {

    override fun onClick(view: View) {
        DevToolsDialog.factory.showDialog(
            "确认清空列表？",
            "确认后网络请求将清空",
            "清空",
            "取消",
            ConfirmClearListener.instance
        )
    }

    class ConfirmClearListener : View.OnClickListener {
        override fun onClick(view: View) {
            NetworkLogStore.instance.apply {
                // The list is cleared in place, so the value posted next is the same list
                // instance, now empty.
                networks.clear()
                networksData.postValue(networks)
                refreshList()
            }
        }
        companion object {
            val instance = ConfirmClearListener()
        }
    }
    companion object {
        val instance = ClearListButtonListener()
    }
}
