/*
 * Maps the recorded network requests of one app onto named endpoint statuses for a StatusFragment.
 * Each update first clears the fragment's error flag, then walks the conditions and matches each
 * URL path against the paths in pathNames. The first finished request per path sets a status
 * string prefixed L for waiting, E for failed or S for ok. The map is then shown and the nav badge
 * refreshed. Endpoints with no matching request keep their previous status.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.Observer
import com.bytedance.applog.devtools.ui.StatusFragment
import java.net.URL

/**
 * 网络请求观察者，更新接口状态
 */
internal class RequestStatusObserver<T>(private val fragment: StatusFragment,
                                       private val appId: String,
                                       private val pathNames: Map<String, String>,
                                       private val statusMap: MutableMap<String, String>) : Observer<T> {
    override fun onChanged(t: T) {
        @Suppress("UNCHECKED_CAST")
        val conditions = t as List<Condition>
        fragment.localError = false // 全部刷新
        val cachedLatestUrl = mutableListOf<String>() // 记录已处理过的path
        conditions.forEach { condition ->
            if (condition.appId == appId) {
                // A malformed url makes the URL constructor throw MalformedURLException, which
                // ends this update.
                val urlParse = URL(condition.url)
                // The list is walked in order, so the first finished request for a path decides
                // its status and later ones are skipped. A pending one can still be overwritten by
                // a later finished one.
                if (!cachedLatestUrl.contains(urlParse.path)) { // 避免修改已有status
                    pathNames.entries.forEach label@{ entry ->
                        if (urlParse.path == entry.value) {
                            // An end time of zero or less means no response yet, so the entry shows
                            // as loading and the path stays open.
                            if (condition.endTime <= 0) {
                                statusMap[entry.key] = "L:等待请求返回..."
                                return@label // 继续看下一个
                            }
                            // Codes 200 to 299 count as success. A code such as 304 or 500 shows
                            // the error text, or a fallback text when the response string is null.
                            if (condition.responseCode !in 200..299) { // E:, 接口异常, 404、500...
                                statusMap[entry.key] =
                                    "E:${condition.responseCode}, ${condition.responseString ?: "未知异常"}"
                                fragment.localError = true
                            } else {
                                statusMap[entry.key] = "S:正常"
                            }
                            cachedLatestUrl.add(urlParse.path) // 该path已被处理
                        }
                    }
                }
            }
        }
        fragment.checkRemoteView.showStatus(statusMap)
        fragment.updateNavBadge() // 及时更新导航栏提示
    }
}
