/*
 * Console entry that, when its view is created, sets a random user unique id such as random_u_123
 * on the current app's AppLogManager, then toasts it and shows it as the tip. After onAttach, the
 * tip follows the current app's uuid LiveData.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.bytedance.applog.AppLogManager
import kotlin.random.Random

class RandomUserAction : DevToolsPage(R.drawable.applog_devtools_console_item_icon_user_sign_in, "随机用户登录") {
    /**
     * Holds the LiveData currently observed so it can be detached when the app id changes.
     */
    private var uuid: LiveData<String>? = null

    /**
     * Each app id change moves uuidObserver from the earlier app's uuid to this app's.
     */
    private val appIdObserver = object : Observer<String> {
        override fun onChanged(appId: String) {
            uuid?.removeObserver(uuidObserver)
            uuid = AppState.getOrCreateApp(appId).uuidLive.also { it.observeForever(uuidObserver) }
        }
    }

    private val uuidObserver = object : Observer<String> {
        override fun onChanged(key: String?) {
            setTip(key ?: "")
        }
    }

    override fun onCreateView(view: View) {
        // The upper bound is exclusive, so ids run from 1 to 99998.
        val random = Random.nextInt(1, 99999)
        val userId = "random_u_$random"
        // If no manager exists for the app id, no id is set, but the toast and tip still show.
        AppLogManager.getInstance(AppState.currentAppId.value)?.setUserUniqueID(userId)
        Toast.makeText(view.context, "已设置随机用户：$userId", Toast.LENGTH_SHORT).show()
        setTip(userId)
    }

    override fun onAttach() {
        // Registered with observeForever and not removed in this class.
        AppState.currentAppId.observeForever(appIdObserver)
    }
}
