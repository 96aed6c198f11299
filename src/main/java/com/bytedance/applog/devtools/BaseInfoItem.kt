/*
 * Shows a floating panel with the current app's identifiers and configuration cards, rebuilt each
 * time the current app id changes. bindView captures the body container and registers infoObserver
 * on AppState.currentAppId. Each emitted app id clears the body, then adds a basic-info card of ID
 * rows and four config cards, separated by blank spacers. Each row and card is bound to a LiveData
 * from that app's state or from the AB test view model. The observer stays registered until onPop
 * removes it. bindText and bindToggle render single JSON values into a ConfigInfoView.
 */
package com.bytedance.applog.devtools

import android.animation.LayoutTransition
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.LinearLayout

import androidx.lifecycle.Observer

import com.bytedance.applog.devtools.ui.component.ConfigCardView

import org.json.JSONObject

class BaseInfoItem :
    FloatingPanel(R.layout.applog_devtools_fragment_base_info, "配置信息") {
    /**
     * Assigned in bindView; infoObserver touches it, so the observer must not fire before bindView
     * runs.
     */
    internal lateinit var body: LinearLayout


    /**
     * Receives the new app id on every change; removeAllViews comes first so switching apps
     * replaces the cards instead of stacking a second set below the first.
     */
    private val infoObserver = Observer<String> {
        body.removeAllViews()

        val mainInfoBox = ConfigCardView(body.context, "基本信息")
        // Each identifier row is bound to one LiveData of the same app state, with its own
        // observer class per row.
        val iid = TextInfoItemView(body.context, "IID")
        mainInfoBox.addView(iid)
        iid.bindLiveData(
            AppState.getOrCreateApp(it).installIdLive,
            TextObserver(iid)
        )

        val uuid = TextInfoItemView(body.context, "UUID")
        mainInfoBox.addView(uuid)
        uuid.bindLiveData(
            AppState.getOrCreateApp(it).uuidLive,
            TextViewObserver(uuid)
        )

        val devId = TextInfoItemView(body.context, "DID")
        mainInfoBox.addView(devId)
        devId.bindLiveData(
            AppState.getOrCreateApp(it).didLive,
            LabelTextObserver(devId)
        )

        val ssid = TextInfoItemView(body.context, "SSID")
        mainInfoBox.addView(ssid)
        ssid.bindLiveData(
            AppState.getOrCreateApp(it).ssidLive,
            ValueTextObserver(ssid)
        )

        val bdDid = TextInfoItemView(body.context, "BD_DID")
        mainInfoBox.addView(bdDid)
        bdDid.bindLiveData(
            AppState.getOrCreateApp(it).bdDidLive,
            BdDidTextObserver(bdDid)
        )

        // The time-difference row is driven by customParamsLive rather than a dedicated field.
        val timeDiff = TextInfoItemView(body.context, "与服务端时间差")
        mainInfoBox.addView(timeDiff)
        timeDiff.bindLiveData(
            AppState.getOrCreateApp(it).customParamsLive,
            TimeDiffTextObserver(timeDiff)
        )

        // Only the basic-info card is expanded here; the config cards below keep whatever state
        // ConfigCardView starts with.
        mainInfoBox.expand()
        body.addView(mainInfoBox)
        // Spacer between cards; the same call precedes each later card and follows the last one.
        body.addView(BlankView(body.context, 1, 24))

        val startConfig = ConfigCardView(body.context, "初始化配置")
        val userInfoValue = AppState.getOrCreateApp(it).userInfoLive.value
        startConfig.observe(
            AppState.getOrCreateApp(it).userInfoLive,
            ConfigObserver<JSONObject?>(this, startConfig)
        )
        body.addView(startConfig)

        val serverConfig = ConfigCardView(body.context, "服务端配置")
        val configValue = AppState.getOrCreateApp(it).configLive.value
        body.addView(BlankView(body.context, 1, 24))
        serverConfig.observe(
            AppState.getOrCreateApp(it).configLive,
            ConfigChangeObserver(this, serverConfig)
        )
        body.addView(serverConfig)

        val customConfig = ConfigCardView(body.context, "公共参数配置")
        val debugInfoValue = AppState.getOrCreateApp(it).debugInfoLive.value
        body.addView(BlankView(body.context, 1, 24))
        customConfig.observe(
            AppState.getOrCreateApp(it).debugInfoLive,
            SensitiveConfigObserver(this, customConfig)
        )
        body.addView(customConfig)

        val abConfig = ConfigCardView(body.context, "AB实验配置")
        body.addView(BlankView(body.context, 1, 24))
        // The AB card reads AbTestViewModel for this app id, not AppState.
        abConfig.observe(
            AbTestViewModel.get(it).infoLiveData,
            JsonCardObserver(
                this,
                abConfig
            )
        )
        body.addView(abConfig)

        body.addView(BlankView(body.context, 1, 24))
    }


    override fun bindView(view: View) {
        body = view.findViewById(R.id.body)
        // observeForever is not tied to a lifecycle, so onPop has to remove it. LiveData also
        // delivers its current value at once if one is set, which is why body is assigned on the
        // line above.
        AppState.currentAppId.observeForever(infoObserver)
        // enableTransitionType exists from API 16 (JELLY_BEAN), hence the guard; CHANGING animates
        // size changes of the container when its cards change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            body.layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        }
    }

    override fun onPop() {
        // Runs when the page is popped, and stops further rebuilds on app id changes.
        AppState.currentAppId.removeObserver(infoObserver)
    }


    /**
     * opt yields null for a missing key or null data, which shows as empty text; an explicit JSON
     * null comes back as JSONObject.NULL and shows as "null".
     */
    fun bindText(data: JSONObject?, key: String, view: ConfigInfoView) {
        val value = data?.opt(key) ?: ""
        view.setText("$value")
    }

    fun bindToggle(
        debugInfo: JSONObject?, key: String, view: ConfigInfoView,
        trueStr: String = "已开启",
        falseStr: String = "已关闭"
    ) {
        // A missing key, null data or a non-boolean value all give false; org.json also accepts
        // the strings "true"/"false" in any case, so {"k":"TRUE"} gives true.
        val value = debugInfo?.optBoolean(key, false) ?: false
        val str = if (value) trueStr else falseStr
        // Switches the row from plain-text mode to check mode by showing checkLayout and hiding
        // textView.
        view.checkLayout.visibility = View.VISIBLE
        view.textView.visibility = View.GONE
        view.checkTextView.setTextColor(Color.parseColor(if (value) "#00B42A" else "#F53F3F"))
        view.checkTextView.text = str
        view.checkIcon.setImageResource(if (value) R.drawable.applog_devtools_checked_icon else R.drawable.applog_devtools_unchecked_icon)
        // Stores the parsed boolean, so a key that is missing or not a boolean counts as false
        // here.
        view.currentValue = value
    }
}
