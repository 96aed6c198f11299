/*
 * Rebuilds a StatusFragment's status display each time an app's status string changes. The top
 * section lists app id, channel, a relabeled status and a service environment taken from config.
 * When the status becomes "已启动", it also shows placeholder rows for six network interfaces and
 * three event stages and registers forever-observers on NetworkLogStore and EventLogViewModel,
 * keeping them on the fragment so each later run replaces them.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment

internal class StatusObserver(
    private val fragment: StatusFragment,
    private val appId: String
) : Observer<String?> {
    override fun onChanged(status: String?) {
        // LinkedHashMap keeps these entries in the order they are put.
        val top: MutableMap<String, String> = LinkedHashMap()
        top["APP ID"] = appId
        top["渠道"] = AppState.getOrCreateApp(appId).channelLive.value ?: ""
        // Known statuses gain a one-letter prefix and colon, e.g. "已初始化" becomes "W:已初始化，未启动";
        // unknown ones pass through unchanged and null becomes an empty string.
        val statusStr = when (status) {
            "未初始化" -> "E:未初始化"
            "已初始化" -> "W:已初始化，未启动"
            "已启动" -> "S:已启动"
            "正在初始化..." -> "L:初始化中..."
            else -> status
        }
        top["启动状态"] = statusStr ?: ""
        val extra = AppState.getOrCreateApp(appId).extraJson
        // optString yields an empty string when the key is missing, which falls through to the
        // last branch.
        val serviceConfig = extra.optString("服务域名配置")
        // First match wins: a value containing the saas-cn path gives 国内SaaS, the saas-intl path
        // 海外SaaS, anything else 私有化.
        val mode = if (serviceConfig.contains("saas-cn.example/service/2/")) {
            "国内SaaS"
        } else if (serviceConfig.contains("saas-intl.example/service/2/")) {
            "海外SaaS"
        } else {
            "私有化"
        }
        top["服务环境"] = mode
        fragment.basicInfoView.showStatus(top)
        if (status == "已启动") {
            val middle: MutableMap<String, String> = LinkedHashMap()
            middle["日志上报接口"] = "L:监听中..."
            middle["服务配置接口"] = "L:监听中..."
            middle["设备注册接口"] = "L:监听中..."
            middle["设备激活检查接口"] = "L:监听中..."
            middle["AB实验配置接口"] = "L:监听中..."
            middle["用户属性接口"] = "L:监听中..."
            fragment.checkRemoteView.showChecking(middle)
            val bottom: MutableMap<String, String> = LinkedHashMap()
            // Same keys as middle, mapping each interface name to its request path.
            bottom["日志上报接口"] = "/service/2/app_log/"
            bottom["服务配置接口"] = "/service/2/log_settings/"
            bottom["设备注册接口"] = "/service/2/device_register/"
            bottom["设备激活检查接口"] = "/service/2/app_alert_check/"
            bottom["AB实验配置接口"] = "/service/2/abtest_config/"
            bottom["用户属性接口"] = "/service/2/profile/"
            // Observers are kept on the fragment so they can be removed later; observeForever does
            // not unregister on its own, so an earlier "已启动" update's set is removed first.
            fragment.moduleObserver?.let { NetworkLogStore.getInstance().networksData.removeObserver(it) }
            fragment.receiveObserver?.let { EventLogViewModel.getInstance().typeOptions.removeObserver(it) }
            fragment.saveObserver?.let { EventLogViewModel.getInstance().nameOptions.removeObserver(it) }
            fragment.uploadObserver?.let { EventLogViewModel.getInstance().idOptions.removeObserver(it) }
            fragment.moduleObserver =
                RequestStatusObserver(fragment, appId, bottom, middle)
            NetworkLogStore.getInstance().networksData.observeForever(fragment.moduleObserver!!)

            val eventMiddle: MutableMap<String, String> = LinkedHashMap()
            eventMiddle["自定义埋点采集"] = "L:监听中..."
            eventMiddle["数据本地缓存"] = "L:监听中..."
            eventMiddle["埋点数据发送"] = "L:监听中..."
            fragment.checkModuleView.showChecking(eventMiddle)
            // All three event observers receive the same eventMiddle map instance.
            fragment.receiveObserver = EventStatusObserver(fragment, appId, eventMiddle)
            EventLogViewModel.getInstance().typeOptions.observeForever(fragment.receiveObserver!!)

            fragment.saveObserver = EventCountObserver(fragment, appId, eventMiddle)
            EventLogViewModel.getInstance().nameOptions.observeForever(fragment.saveObserver!!)

            fragment.uploadObserver = EventUploadObserver(fragment, appId, eventMiddle)
            // Each observer added here stays registered until a later "已启动" update removes it.
            EventLogViewModel.getInstance().idOptions.observeForever(fragment.uploadObserver!!)
        }
    }
}
