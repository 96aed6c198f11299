/*
 * Shows the debug log page: a keyword box, module and level drop menus, a sort button, clear and
 * share buttons, and a list bound to the channel's log LiveData. Every filter change writes the
 * matching value into the ChannelManager singleton and calls refresh, so the manager holds the
 * filter state these listeners share. bindView must run before onPop, since onPop removes the
 * observer that bindView registers. When hasError is set the page opens with the extra filters
 * shown and the level preselected as ERROR.
 */
package com.bytedance.applog.devtools

import android.animation.LayoutTransition
import android.os.Build
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.DropMenu
import com.bytedance.applog.devtools.ui.component.MoreBtn
import com.bytedance.applog.devtools.ui.component.SortBtn

// 调试日志页
class LogFragment(private val hasError: Boolean) : FloatingPanel(R.layout.applog_devtools_fragment_log, "调试日志") {

    private lateinit var keyword: EditText
    private lateinit var content: RecyclerView
    private lateinit var logObserver: LogListObserver<Any?>

    override fun onPop() {
        ChannelManager.getInstance().logsLiveData.removeObserver(logObserver)
    }

    override fun bindView(v: View) {
        // 筛选区域变化动画
        val body = v.findViewById<LinearLayout>(R.id.body)
        val transition = body.layoutTransition
        // CHANGING transitions need API 16, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            transition.enableTransitionType(LayoutTransition.CHANGING)
        }

        // 关键字筛选
        keyword = v.findViewById(R.id.keyword)
        // Any editor action, such as the keyboard's done key, hides the keyboard and is reported
        // as handled by returning true.
        keyword.setOnEditorActionListener { _, _, _ ->
            DevToolsUtils.hideKeyboard()
            true
        }
        keyword.addTextChangedListener(LogSearchWatcher())

        // 更多过滤条件
        val moreBtn = v.findViewById<MoreBtn>(R.id.more_btn)
        val moreFilters = v.findViewById<LinearLayout>(R.id.filter_more_panel)
        if (hasError) {
            // 有错误时展开更多过滤条件
            moreFilters.visibility = View.VISIBLE
        }
        // Collapsing uses GONE rather than INVISIBLE, so the hidden filter panel takes no space in
        // the body.
        moreBtn.setListener(object : OnExpandChangeListener {
            override fun onExpand() {
                moreFilters.visibility = View.VISIBLE
            }

            override fun onCollapse() {
                moreFilters.visibility = View.GONE
            }

        })

        // 清除列表
        v.findViewById<ImageView>(R.id.clear)
            .setOnClickListener(ClearClickListener.clearClickListener)
        v.findViewById<ImageView>(R.id.share)
            .setOnClickListener(ShareLogClickListener(v))

        // 日志模块/等级
        setupDropMenus(v)

        // 日志列表
        content = v.findViewById(R.id.content)
        val adapter = LogAdapter()
        content.adapter = adapter
        content.layoutManager = LinearLayoutManager(v.context)

        // observeForever has no lifecycle owner, so onPop removes this observer when the page is
        // popped.
        logObserver = LogListObserver<Any?>(adapter)
        ChannelManager.getInstance().logsLiveData.observeForever(logObserver)
    }

    private fun setupDropMenus(v: View) {
        // 模块
        val moduleView = v.findViewById<DropMenu>(R.id.module)
        // Menu items are the map keys in insertion order, since the maps are LinkedHashMaps, so
        // 模块不限 comes first.
        moduleView.setItems(LogFragment.moduleTypes.keys.toList())
        moduleView.setOnSelectListener(ModuleSelectListener())

        // 级别
        val levelView = v.findViewById<DropMenu>(R.id.level)
        levelView.setItems(LogFragment.levelPriorities.keys.toList())
        levelView.setOnSelectListener(LevelSelectListener())

        // 排序
        val sortBtn = v.findViewById<SortBtn>(R.id.sort)
        // applyOrder runs before setListener, so setting the initial DESC does not reach
        // SortListener.
        sortBtn.applyOrder(SortOrder.DESC)
        sortBtn.setListener(SortListener())

        if (hasError) {
            // 有错误时定位到 ERROR 级别
            levelView.setSelectedItem("ERROR")
            // The manager's filter is set here directly to ERROR's priority 4, then refresh
            // applies it.
            val channelManager = ChannelManager.getInstance()
            channelManager.levelFilter = LogFragment.levelPriorities[
                    "ERROR"] ?: -1
            channelManager.refresh()
        }
    }

    companion object {
        /**
         * Display label to module code; -1 is the unrestricted entry and 0 is 其他, inserted last so
         * it shows last in the menu.
         */
        val moduleTypes: MutableMap<String, Int> = LinkedHashMap()
        /**
         * Display label to level priority, ascending from VERBOSE 0 to ASSERT 5, with -1 for no
         * level filter.
         */
        val levelPriorities: MutableMap<String, Int> = LinkedHashMap()

        init {
            moduleTypes["模块不限"] = -1
            moduleTypes["设备注册"] = 1
            moduleTypes["AB实验"] = 2
            moduleTypes["ALink"] = 3
            moduleTypes["埋点"] = 4
            moduleTypes["数据库"] = 5
            moduleTypes["埋点验证"] = 6
            moduleTypes["视图曝光"] = 7
            moduleTypes["内部监控"] = 8
            moduleTypes["用户属性"] = 9
            moduleTypes["圈选"] = 10
            moduleTypes["网络请求"] = 11
            moduleTypes["其他"] = 0

            levelPriorities["Level不限"] = -1
            levelPriorities["VERBOSE"] = 0
            levelPriorities["DEBUG"] = 1
            levelPriorities["INFO"] = 2
            levelPriorities["WARNING"] = 3
            levelPriorities["ERROR"] = 4
            levelPriorities["ASSERT"] = 5
        }
    }

    class ModuleSelectListener :
        OnItemSelectListener {
        override fun onItemSelected(item: String) {
            val channelManager = ChannelManager.getInstance()
            // Unknown labels fall back to -1, the same value as the unrestricted entry.
            channelManager.moduleFilter = LogFragment.moduleTypes[item] ?: -1
            channelManager.refresh()
        }
    }

    class LevelSelectListener :
        OnItemSelectListener {
        override fun onItemSelected(item: String) {
            val channelManager = ChannelManager.getInstance()
            // E.g. choosing WARNING sets 3; the same -1 fallback applies.
            channelManager.levelFilter = LogFragment.levelPriorities[item] ?: -1
            channelManager.refresh()
        }
    }

    class SortListener :
        OnSortChangeListener {
        override fun onSortChanged(next: SortOrder) {
            val channelManager = ChannelManager.getInstance()
            channelManager.sortOrder = next
            channelManager.refresh()
        }
    }
}
