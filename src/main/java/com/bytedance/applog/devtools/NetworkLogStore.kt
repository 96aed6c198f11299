/*
 * Holds captured network requests in one shared store. addNetwork appends an entry, and
 * completeRequest fills in its response by request id. Both rebuild the filtered, sorted list
 * posted to networksData. The filter and sort fields are plain vars, so refreshList must be called
 * after changing them before observers see the change. Completed app_log responses also forward
 * their blocklist, log_back and priority_list parts to RemoteSettingsListener.
 */
package com.bytedance.applog.devtools

import androidx.lifecycle.MutableLiveData
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class NetworkLogStore {

    /**
     * CopyOnWriteArrayList lets refreshList iterate over a snapshot while another thread adds
     * entries, without a ConcurrentModificationException.
     */
    internal val networks = CopyOnWriteArrayList<Condition>()
    val networksData = MutableLiveData<List<Condition>>()

    var pathFilter = ""
    var methodFilter = HttpMethod.ALL
    var sortOrder = SortOrder.DESC
    var keyword = ""
    var appIdFilter = ""

    /**
     * An entry shows only if it passes every non-empty filter; keyword and path filter both match
     * url ignoring case.
     */
    internal fun isHidden(net: Condition): Boolean {
        if (appIdFilter.isNotEmpty() && net.appId != appIdFilter) {
            return true
        }
        if (keyword.isNotEmpty() && !net.url.contains(keyword, true)) {
            return true
        }
        if (pathFilter.isNotEmpty() && !net.url.contains(pathFilter, true)) {
            return true
        }
        if (methodFilter != HttpMethod.ALL && net.method != methodFilter) {
            return true
        }
        return false
    }

    @Synchronized
    fun addNetwork(net: Condition) {
        networks.add(net)
        refreshList()
    }

    @Synchronized
    fun completeRequest(appId: String, reqId: String, code: Int, body: String?, respData: ByteArray?, headers: JSONObject?, duration: Long) {
        // An unknown reqId updates nothing, and nothing is refreshed or published.
        val net = networks.find { it.requestId == reqId };
        if (net != null) {
            net.responseCode = code
            net.endTime = duration
            net.headerJson = headers
            net.state = RequestState.COMPLETED
            // Error bodies are stored as raw text. Codes that are neither an error by isHttpError
            // nor in the 2xx range store no body at all.
            if (net.isHttpError()) {
                net.responseString = body ?: "未知错误"
            } else if (net.responseCode in 200..299) {
                // Parse failures are swallowed by runCatching and leave responseJson unset.
                runCatching {
                    var responseJson: JSONObject? = null
                    // A non-empty text body wins over raw bytes.
                    if (body != null && body.isNotEmpty()) {
                        responseJson = JSONObject(body)
                    } else if (respData != null) {
                        val config = net.requestBody
                        // A request body that carries both "key" and "iv" marks the response bytes
                        // as AES-encrypted gzip: they are decrypted, then gunzipped, then parsed.
                        // If decryption returns null, responseJson stays null.
                        if (config == null || !config.has("key") || !config.has("iv")) {
                            responseJson = JSONObject(String(respData))
                        } else {
                            val aesKey = config.optString("key")
                            val aesIv = config.optString("iv")
                            val decodeData = DevToolsUtils.decryptAes(respData, aesKey, aesIv)
                            if (decodeData != null) {
                                responseJson = JSONObject(DevToolsUtils.gunzipToString(decodeData))
                            }
                        }
                    }
                    net.responseJson = responseJson
                }
            }
            refreshList()
            // Run after each completion so config in the response reaches the app's server config.
            publishConfig(appId, net)
        }
    }

    private fun publishConfig(appId: String, net: Condition) {
        // Only app_log responses carry the server config forwarded here.
        if (!net.url.contains("/service/2/app_log/")) {
            return
        }
        // Without parsed JSON, for example after a parse failure, nothing is published.
        val responseData = net.responseJson ?: return
        val ret = JSONObject()
        if (responseData.has("blocklist")) {
            val blocklist = responseData.optJSONObject("blocklist")!!
            val v1List = blocklist.optJSONArray("v1")
            val v3List = blocklist.optJSONArray("v3")
            // Empty or missing arrays are left out of the published config.
            if (v1List != null && v1List.length() > 0) {
                ret.put("禁用V1事件", v1List)
            }
            if (v3List != null && v3List.length() > 0) {
                ret.put("禁用V3事件", v3List)
            }
        }
        if (responseData.has("log_back")) {
            ret.put("log_back", responseData.optJSONObject("log_back"))
        }
        if (responseData.has("priority_list")) {
            ret.put("分级配置", responseData.optJSONObject("priority_list"))
        }
        // Merged into the app's server config ("服务端配置"); this may run off the main thread.
        RemoteSettingsListener.publish(appId, null, ret)
    }

    /**
     * Rebuilds the visible list from all entries on each call, applying isHidden.
     */
    fun refreshList() {
        val iterator = networks.iterator()
        val result = mutableListOf<Condition>()
        while (iterator.hasNext()) {
            val net = iterator.next()
            val isHidden = isHidden(net)
            if (isHidden) {
                continue
            }
            result.add(net)
        }

        // Sorts ascending by startTime, then reverses for DESC. For example, starts 1, 3, 2 become
        // 1, 2, 3, then 3, 2, 1.
        if (result.size > 1) {
            result.sortWith(NetworkLogComparator())
        }
        if (sortOrder == SortOrder.DESC) {
            result.reverse()
        }

        // postValue lets this run on any thread. Posts made in quick succession can coalesce, so
        // observers get only the latest list.
        networksData.postValue(result)
    }

   class NetworkLogComparator : Comparator<Condition> {
        override fun compare(o1: Condition, o2: Condition): Int {
            return compareValues(o1.startTime, o2.startTime)
        }
    }

    companion object {

        /**
         * JvmField exposes instance to Java as a static field, and getInstance returns the same
         * object.
         */
        @JvmField
        val instance = NetworkLogStore()

        fun getInstance() = instance
    }
}
