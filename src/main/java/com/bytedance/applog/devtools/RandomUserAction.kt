package com.bytedance.applog.devtools

import android.view.View
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.bytedance.applog.AppLogManager

class RandomUserAction : DevToolsPage(R.drawable.applog_devtools_console_item_icon_user_sign_in, "随机用户登录") {
    private var uuid: LiveData<String>? = null

    /**
     * Each app id change moves keyObserver from the earlier app's uuid to this app's.
     */
    private val userObserver = object : Observer<String> {
        override fun onChanged(appId: String) {
            uuid?.removeObserver(keyObserver)
            uuid = AppState.registry.getOrCreateApp(appId).uuidLive.also { it.observeForever(keyObserver) }
        }
    }

    private val keyObserver = object : androidx.lifecycle.Observer<String> {
        override fun onChanged(key: String?) {
            setTip(key ?: "")
        }
    };

    /**
     * Ids are 1 to 99998, so two random users can collide.
     */
    override fun onCreateView(view: View) {
        val random = kotlin.random.Random.Default.nextInt(1, 99999)
        val userId = "random_u_$random"
        AppLogManager.getInstance(AppState.registry.currentAppId.value)?.setUserUniqueID(userId)
        Toast.makeText(view.context, "已设置随机用户：$userId", Toast.LENGTH_SHORT).show()
        setTip(userId)
    }

    override fun onAttach() {
        AppState.registry.currentAppId.observeForever(userObserver)
    }
}
