/*
 * Network capture page: a keyword box, three filters and a clear button drive the shared
 * NetworkLogStore, and the list redraws whenever the store posts a new list. Each filter listener
 * writes one field of the store and then calls refreshList, so the store owns filtering and
 * sorting while this page only renders. The store observer is attached in bindView and detached in
 * onPop, and the two must stay paired or the page keeps receiving updates after it leaves the
 * stack.
 */
package com.bytedance.applog.devtools

import android.animation.LayoutTransition
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.DropMenu
import com.bytedance.applog.devtools.ui.component.MoreBtn
import com.bytedance.applog.devtools.ui.component.SortBtn

class NetworkFragment : FloatingPanel(
    R.layout.applog_devtools_fragment_network, "网络抓包"
) {

    lateinit var keywordInput: EditText
    lateinit var contentList: RecyclerView

    val adapter = NetworkAdapter()

    override fun bindView(view: View) {
        val rootView: LinearLayout = view.findViewById(R.id.body)
        rootView.layoutTransition.apply {
            // CHANGING transitions need API 16 and animate layout changes that are neither an add
            // nor a remove, such as children shifting when a sibling changes size.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                enableTransitionType(LayoutTransition.CHANGING)
            }
        }
        keywordInput = view.findViewById(R.id.keyword)
        keywordInput.setOnEditorActionListener(ConsumeEditorAction)
        keywordInput.addTextChangedListener(NetworkSearchWatcher())
        val moreBtn = view.findViewById<MoreBtn>(R.id.more_btn)
        val morePanel = view.findViewById<LinearLayout>(R.id.filter_more_panel)
        moreBtn.setListener(FilterPanelListener(morePanel))
        view.findViewById<ImageView>(R.id.clear).setOnClickListener(ClearListButtonListener.instance)

        initFilters(view)
        contentList = view.findViewById(R.id.content)
        contentList.adapter = adapter
        contentList.layoutManager = LinearLayoutManager(view.context)
        // observeForever has no lifecycle owner, so only the removeObserver in onPop stops
        // delivery.
        NetworkLogStore.instance.networksData.observeForever(dataObserver)
    }

    override fun onPop() {
        NetworkLogStore.instance.networksData.removeObserver(dataObserver)
    }

    val dataObserver = Observer<List<Condition>> { networks ->
        adapter.items = networks
        adapter.notifyDataSetChanged()
    }

    fun initFilters(view: View) {
        // 类型（URL Path）
        val dropMenuType = view.findViewById<DropMenu>(R.id.type)
        // Menu order follows the map's insertion order, since mutableMapOf keeps keys in the order
        // they were put.
        dropMenuType.setItems(urlPaths.keys.toList())
        dropMenuType.setOnSelectListener(UrlSelectListener())

        // 请求方式 GET/POST
        val dropMenuMethod = view.findViewById<DropMenu>(R.id.method)
        dropMenuMethod.setItems(methods.keys.toList())
        dropMenuMethod.setOnSelectListener(MethodSelectListener())

        // 排序方向
        val sortBtn = view.findViewById<SortBtn>(R.id.sort)
        // Sets only the button's shown direction; the store's sortOrder changes only when the
        // listener fires.
        sortBtn.applyOrder(SortOrder.DESC)
        sortBtn.setListener(SortSelectListener())
    }

    class UrlSelectListener : OnItemSelectListener {
        override fun onItemSelected(item: String) {
            NetworkLogStore.instance.apply {
                // A label missing from the map falls back to an empty path, the same value as the
                // first entry.
                pathFilter = urlPaths[item] ?: ""
                refreshList()
            }
        }
    }
    class MethodSelectListener : OnItemSelectListener {
        override fun onItemSelected(item: String) {
            NetworkLogStore.instance.apply {
                // An unknown label falls back to ALL, matching the first menu entry.
                methodFilter = methods[item] ?: HttpMethod.ALL
                refreshList()
            }
        }
    }
    class SortSelectListener : OnSortChangeListener {
        override fun onSortChanged(direction: SortOrder) {
            NetworkLogStore.instance.apply {
                sortOrder = direction
                refreshList()
            }
        }
    }

    companion object {
        /**
         * Maps menu labels to URL paths used as the path filter. Some paths end with "/" and some do
         * not, and that affects which URLs the keyword matches.
         */
        val urlPaths = mutableMapOf<String, String>().apply {
            put("接口不限", "")
            put("上报事件接口", "/service/2/app_log/")
            put("服务配置接口", "/service/2/log_settings/")
            put("设备注册接口", "/service/2/device_register/")
            put("APP激活接口", "/service/2/app_alert_check/")
            put("AB实验接口", "/service/2/abtest_config/")
            put("深度链接接口", "/service/2/alink_data")
            put("延迟深度链接接口", "/service/2/attribution_data")
            put("用户属性接口", "/service/2/profile/")
        }
        val methods = mutableMapOf<String, HttpMethod>().apply {
            put("方式不限", HttpMethod.ALL)
            put("POST", HttpMethod.POST)
            put("GET", HttpMethod.GET)
        }
    }
}
