/*
 * A FrameLayout that shows the event log page. It inflates the layout, wires the keyword box,
 * search history, extra-filter panel, clear and pull buttons, and four drop-downs plus a sort
 * button. Each filter control writes one field on the shared EventLogViewModel singleton and then
 * calls refreshFilteredEvents. The view model's filteredEvents LiveData is observed to fill
 * EventListAdapter and the count views. The companion maps visible labels to filter values, and an
 * app-id observer moves the metadata observer to whichever app is current.
 */
package com.bytedance.applog.devtools.ui

import android.animation.LayoutTransition
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.AppState
import com.bytedance.applog.devtools.ClearEventsClickListener
import com.bytedance.applog.devtools.ClearKeywordListener
import com.bytedance.applog.devtools.DelayedRunner
import com.bytedance.applog.devtools.EventAdapterObserver
import com.bytedance.applog.devtools.EventFilterScope
import com.bytedance.applog.devtools.EventListAdapter
import com.bytedance.applog.devtools.EventHistoryObserver
import com.bytedance.applog.devtools.EventListObserver
import com.bytedance.applog.devtools.EventLogViewModel
import com.bytedance.applog.devtools.FilterPanelListener
import com.bytedance.applog.devtools.KeywordTextWatcher
import com.bytedance.applog.devtools.MetaDataClickListener
import com.bytedance.applog.devtools.OnItemSelectListener
import com.bytedance.applog.devtools.OnSortChangeListener
import com.bytedance.applog.devtools.PullLongClickListener
import com.bytedance.applog.devtools.R
import com.bytedance.applog.devtools.SearchHistory
import com.bytedance.applog.devtools.SortOrder
import com.bytedance.applog.devtools.ui.component.DropMenu
import com.bytedance.applog.devtools.ui.component.IconTextView
import com.bytedance.applog.devtools.ui.component.MoreBtn
import com.bytedance.applog.devtools.ui.component.NavItemView
import com.bytedance.applog.devtools.ui.component.SortBtn
import org.json.JSONArray

class EventFragment(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * These lateinit fields are internal so that the listener and observer classes given `this`
     * can reach them; they are assigned in initViews, and reading one before that throws.
     */
    internal lateinit var keyword: EditText
    internal lateinit var historyLayout: LinearLayout

    internal lateinit var totalNumText: IconTextView
    internal lateinit var warningNumText: IconTextView
    internal lateinit var successNumText: IconTextView
    internal lateinit var dbNumText: IconTextView
    internal lateinit var content: RecyclerView
    /**
     * A single observer instance is kept so that removeObserver can detach it from the previous
     * app's LiveData.
     */
    private val metaObserver = EventAdapterObserver<JSONArray?>(this)
    /**
     * Null until the first app-id value arrives.
     */
    private var eventMeta: LiveData<JSONArray?>? = null

    init {
        // 初始化View
        initViews()

        // One EventAdapterObserver follows the current app: an app-id change moves it off the
        // earlier app's event metadata.
        AppState.currentAppId.observeForever { state ->
            eventMeta?.removeObserver(metaObserver)
            // observeForever delivers the LiveData's current value at once, if it has one, so the
            // newly chosen app's metadata shows up without waiting for a change.
            eventMeta = AppState.getOrCreateApp(state).eventMetaLive.also { it.observeForever(metaObserver) }
        }
    }

    private fun initViews() {
        inflate(context, R.layout.applog_devtools_fragment_event, this)

        // 启用布局变化动画
        val body = findViewById<LinearLayout>(R.id.body)
        val transition = body.layoutTransition
        // The CHANGING transition type only exists from API 16, so the call is guarded for older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING)
        }
        // One runner instance is shared with the keyword watcher below.
        val runner = DelayedRunner(350);

        // 日志搜索框
        val clearKeywordBtn = findViewById<RelativeLayout>(R.id.btn_clear_keyword).also {
            // The clear button starts hidden and the search icon visible, which matches an empty
            // keyword box; KeywordTextWatcher gets both views so it can switch them as text
            // changes.
            it.visibility = View.GONE
            it.setOnClickListener(ClearKeywordListener(this))
        }
        val searchIcon = findViewById<ImageView>(R.id.icon_search).also {
            it.visibility = View.VISIBLE
        }
        keyword = findViewById<EditText>(R.id.keyword)
        keyword.addTextChangedListener(
            KeywordTextWatcher(
                clearKeywordBtn,
                searchIcon,
                runner
            )
        )
        historyLayout = findViewById<LinearLayout>(R.id.history_container)
        historyLayout.visibility = View.GONE
        // historyLayout is assigned just above because observeForever may deliver a value at once,
        // and EventHistoryObserver reaches the layout through the fragment.
        SearchHistory.historyLive.observeForever(EventHistoryObserver(this))

        // 更多过滤项按钮
        val moreBtn = findViewById<MoreBtn>(R.id.more_btn)
        val filterMorePanel = findViewById<LinearLayout>(R.id.filter_more_panel)
        // The more button shows or hides the extra filter panel through FilterPanelListener.
        moreBtn.setListener(FilterPanelListener(filterMorePanel))

        // 清理日志
        findViewById<ImageView>(R.id.clear).also {
            it.setOnClickListener(ClearEventsClickListener)
        }
        // 手动拉取数据
        findViewById<ImageView>(R.id.pull).also {
            it.setOnClickListener(MetaDataClickListener(this))
            // The pull button has both a click and a long-click action, and each gets the
            // fragment.
            it.setOnLongClickListener(PullLongClickListener(this))
        }

        // 初始化过滤项
        initFilters()

        // 显示
        totalNumText = findViewById<IconTextView>(R.id.event_total_num)
        successNumText = findViewById<IconTextView>(R.id.event_success_num)
        dbNumText = findViewById<IconTextView>(R.id.event_db_num)
        warningNumText = findViewById<IconTextView>(R.id.event_warning_num)
        content = findViewById<RecyclerView>(R.id.content)
        val eventLogAdapter = EventListAdapter()
        content.adapter = eventLogAdapter
        content.layoutManager = LinearLayoutManager(context)

        // 使用 EventLogViewModel 观察过滤后的事件数据
        val viewModel = EventLogViewModel.getInstance()
        viewModel.filteredEvents.observeForever(EventListObserver(this, eventLogAdapter))
    }

    private fun initFilters() {
        // 1. 配置搜索范围下拉框
        val searchScopeDrop = findViewById<DropMenu>(R.id.search_scope)
        // mutableMapOf keeps insertion order, so the menu lists the labels in the order they are
        // declared in the companion.
        searchScopeDrop.setItems(searchScopes.keys.toList())
        searchScopeDrop.setOnSelectListener(object : OnItemSelectListener {
            override fun onItemSelected(item: String) {
                // 更新过滤范围并刷新
                val viewModel = EventLogViewModel.getInstance()
                // An unknown label falls back to ALL for filtering.
                val scope = searchScopes[item] ?: EventFilterScope.ALL
                viewModel.filterScope = scope
                viewModel.refreshFilteredEvents()

                // 更新输入框提示文本
                keyword.hint = when (searchScopes[item]) {
                    EventFilterScope.NAME -> "事件名过滤，支持正则表达式"
                    EventFilterScope.ALL -> "模糊搜索，支持搜索参数"
                    else -> "请输入关键字"
                }
            }
        })

        // 2. 配置事件类型下拉框
        val typeDrop = findViewById<DropMenu>(R.id.type)
        typeDrop.setItems(typeFilters.keys.toList())
        // The menu is filled first from typeFilters' labels; TypeObserver then receives the same
        // menu whenever sourceOptions emits.
        typeDrop.setOnSelectListener(EventTypeSelector())
        val viewModel = EventLogViewModel.getInstance()

        viewModel.sourceOptions.observeForever(TypeObserver(typeDrop))

        // 3. 配置排序功能
        val sortBtn = findViewById<SortBtn>(R.id.sort)
        // The initial order is applied before the listener is attached.
        sortBtn.applyOrder(SortOrder.DESC)
        sortBtn.setListener(SortDirectionSelector())

        // 4. 配置本地状态过滤下拉框
        val localStatusDrop = findViewById<DropMenu>(R.id.filter_local_status)
        localStatusDrop.setItems(localStatusFilters.keys.toList())
        localStatusDrop.setOnSelectListener(LocalStatusSelector())

        // 5. 配置远端状态过滤下拉框
        val remoteStatusDrop = findViewById<DropMenu>(R.id.filter_remote_status)
        remoteStatusDrop.setItems(remoteStatusFilters.keys.toList())
        remoteStatusDrop.setOnSelectListener(RemoteStatusSelector())
    }

    /**
     * Maps the chosen label to its type string, then refreshes the filtered list; an unknown label
     * falls back to the same value as the first, all-types entry.
     */
    class EventTypeSelector : OnItemSelectListener {
        override fun onItemSelected(item: String) {
            val viewModel = EventLogViewModel.getInstance()

            viewModel.typeFilter = typeFilters[item] ?: ""
            viewModel.refreshFilteredEvents()
        }
    }

    fun setNavBtn(navBtn: NavItemView) {
    }

    /**
     * Shared by every instance of the fragment and by the selector classes; in each map, key order
     * is the order shown in the menu, and the value is what gets written to the view model.
     */
    companion object {
        // 搜索范围选项
        val searchScopes = mutableMapOf<String, EventFilterScope>(
            "模糊搜索" to EventFilterScope.ALL,
            "事件名搜索" to EventFilterScope.NAME
        )

        // 类型过滤选项
        val typeFilters = mutableMapOf<String, String>(
            "全部类型" to "",
            "自定义事件" to "EVENT_V3_0",
            "预置事件" to "EVENT_V3_1",
            "全埋点事件" to "EVENT_V3_2",
            "应用启动" to "LAUNCH",
            "应用退出" to "TERMINATE",
            "用户属性" to "PROFILE",
            "内部监控" to "TRACE"
        )

        // 本地状态过滤选项
        val localStatusFilters = mutableMapOf<String, Int>(
            "全部上报状态" to -1,
            "已创建" to 0, // EventStatus.COLLECTED
            "已采集" to 1, // EventStatus.ACCEPTED
            "已缓存" to 2, // EventStatus.DB_SAVED
            "上报成功" to 4, // EventStatus.UPLOADED
            "上报失败" to 5 // EventStatus.UPLOAD_FAILED
        )

        // 远端状态过滤选项
        val remoteStatusFilters = mutableMapOf<String, Int>(
            "全部录入状态" to -1,
            "已禁用" to 0,
            "正常上报" to 1,
            "未验收" to 2,
            "已删除" to 4
        )
    }

    /**
     * Stores the new sort direction on the shared view model and refreshes, in that order, so the
     * refresh uses the new direction.
     */
    class SortDirectionSelector : OnSortChangeListener {
        override fun onSortChanged(direction: SortOrder) {
            // 更新排序方式
            val viewModel = EventLogViewModel.getInstance()
            viewModel.sortOrder = direction
            viewModel.refreshFilteredEvents()
        }
    }

    class LocalStatusSelector : OnItemSelectListener {
        override fun onItemSelected(item: String) {
            // 更新本地状态过滤并刷新
            val viewModel = EventLogViewModel.getInstance()
            // An unknown label falls back to -1, the value of the first, all-states entry.
            viewModel.statusFilter = localStatusFilters[item] ?: -1
            viewModel.refreshFilteredEvents()
        }
    }

    class RemoteStatusSelector : OnItemSelectListener {
        override fun onItemSelected(item: String) {
            // 更新远端状态过滤并刷新
            val viewModel = EventLogViewModel.getInstance()
            // An unknown label falls back to -1, matching the first entry of remoteStatusFilters.
            viewModel.remoteStatusFilter = remoteStatusFilters[item] ?: -1
            viewModel.refreshFilteredEvents()
        }
    }
}
