/*
 * Console item that flips the current app's encrypt-and-compress setting each time its view is
 * created and shows the new state as the tip. After onAttach, the tip also follows app id changes.
 */
package com.bytedance.applog.devtools

import android.view.View
import androidx.lifecycle.Observer
import com.bytedance.applog.AppLogManager

class EncryptToggleItem : DevToolsPage(
    R.drawable.applog_devtools_console_item_icon_encrypt,
    "切换加密开关"
) {

    override fun onCreateView(view: View) {
        val instance = AppLogManager.getInstance(AppState.currentAppId.value)
        // No AppLog instance counts as off.
        var openEncrypt = instance?.getEncryptAndCompress() ?: false
        openEncrypt = !openEncrypt
        AppLogManager.getInstance(AppState.currentAppId.value)?.setEncryptAndCompress(openEncrypt)
        setTip(if (openEncrypt) "开启" else "关闭")
    }

    /**
     * On an app id change the tip is re-read from that app's instance rather than flipped.
     */
    val encryptObserver = Observer<String> {
        val isOpen = AppLogManager.getInstance(it)?.getEncryptAndCompress() ?: false
        setTip(if (isOpen) "开启" else "关闭")
    }

    override fun onAttach() {
        AppState.currentAppId.observeForever(encryptObserver)
    }

}
