/*
 * Shows a floating panel listing the A/B experiments of the current app, with a filter drop-down,
 * keyword search and search history. bindView looks up the views and registers observers on the
 * current app id and on the history. Each app id change resets that app's view model filters and
 * may start a background fetch. It then moves the list and loading observers onto that app's view
 * model. onPop removes these observers, and it touches lateinit fields, so bindView must have run
 * first.
 */
package com.bytedance.applog.devtools

import android.graphics.Color
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bytedance.applog.devtools.ui.component.DropMenu
import com.bytedance.applog.devtools.ui.component.PlaceholderView
import kotlin.concurrent.thread

internal class AbTestPage : FloatingPanel(
    R.layout.applog_devtools_sub_ab_test,
    "实验分流"
) {
    lateinit var recyclerView: RecyclerView
    lateinit var placeholderView: PlaceholderView

    val adapter = ExperimentAdapter(AbTestInfoCallback())

    /**
     * An empty list shows the placeholder: a red prompt when no credentials are stored for the
     * current app id, otherwise an empty-list message. A non-empty list clears the adapter's
     * loading flag and replaces its items with a mutable copy.
     */
    val experimentListObserver = Observer<List<AbTestExperiment>> { exps ->
        if (exps.isEmpty()) {
            placeholderView.isVisible = true
            if (!RestClient.credentials.containsKey(AppState.currentAppId.value)) {
                placeholderView.showMessage("获取实验列表前请先设置AK&SK", Color.parseColor("#F53F3F"))
            } else {
                placeholderView.showMessage("未获取到任何实验~")
            }
            recyclerView.isVisible = false

        } else {
            recyclerView.isVisible = true
            placeholderView.isVisible = false
            adapter.loading = false
            adapter.items = exps.toMutableList()
            adapter.notifyDataSetChanged()
        }
    }
    /**
     * Only true acts here, showing the spinner and hiding the list; false leaves the views alone
     * until the list observer switches them back when a list is posted.
     */
    val loadingObserver = Observer<Boolean> { loading ->
        if (loading) {
            placeholderView.isVisible = true
            placeholderView.loadingView.isVisible = true
            placeholderView.textView.isGone = true
            placeholderView.loadingView.setText("加载中...")
            recyclerView.isGone = true
        }
    }
    /**
     * Runs on every current app id change; a null id is ignored.
     */
    val experimentKeyObserver = Observer<String?> {
        if (it != null) {
            val vm = AbTestViewModel.get(it)
            vm.keyword = ""
            vm.filterType = EventFilterType.ALL
            vm.refreshVisible()
            // A fetch starts only when this app's cache is empty and credentials exist, on a new
            // thread so the request runs off the calling thread.
            if (vm.experiments.isEmpty()) {
                if (RestClient.credentials.containsKey(vm.appId)) {
                    thread {
                        FetchAbTestAction(vm).invoke()
                    }
                }
            }
            // Clears the search box to match the blank keyword set above.
            keywordInput.setText("")
            // Renders the current list right away, then keeps listening for updates of this app
            // only.
            AbTestViewModel.instances.values.forEach {
                it.experimentsLiveData.removeObserver(experimentListObserver)
                it.loadingLiveData.removeObserver(loadingObserver)
            }
            vm.experimentsLiveData.value?.also(experimentListObserver::onChanged)
            vm.experimentsLiveData.observeForever(experimentListObserver)
            vm.loadingLiveData.observeForever(loadingObserver)
        }
    }

    override fun onPop() {
        // Detaches from the current app's list, from app changes and from the search history
        // when the page is popped.
        AppState.currentAppId.value?.also {
            // Only this app's view model is detached, since the app id observer keeps the list
            // observers on one view model at a time.
            val vm = AbTestViewModel.get(it)
            vm.experimentsLiveData.removeObserver(experimentListObserver)
            vm.loadingLiveData.removeObserver(loadingObserver)
        }
        AppState.currentAppId.removeObserver(experimentKeyObserver)
        SearchHistory.historyLive.removeObserver(historyObserver)
    }

    lateinit var keywordInput: EditText
    lateinit var historyContainer: LinearLayout
    private lateinit var historyObserver: AbTestHistoryObserver
    /**
     * Must run before any observer fires, because the observers use the lateinit views. The app id
     * observer is registered last because observeForever delivers the current id at once, and the
     * views must exist by then.
     */
    override fun bindView(contentLayout: View) {
        placeholderView = contentLayout.findViewById(R.id.placeholder)
        recyclerView = contentLayout.findViewById(R.id.list)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(contentLayout.context)

        val eventTypeDrop = contentLayout.findViewById<DropMenu>(R.id.filter_type)
        // Menu labels are listed in EventFilterType declaration order.
        eventTypeDrop.setItems(EventFilterType.values().map { it.label })
        eventTypeDrop.setOnSelectListener(EventTypeSelector)

        keywordInput = contentLayout.findViewById(R.id.keyword)
        keywordInput.setOnEditorActionListener(ConsumeEditorAction)
        keywordInput.addTextChangedListener(AbTestSearchWatcher())

        historyContainer = contentLayout.findViewById(R.id.history_container)
        historyContainer.isGone = true
        historyObserver = AbTestHistoryObserver(this, contentLayout)
        SearchHistory.historyLive.observeForever(historyObserver)
        AppState.currentAppId.observeForever(experimentKeyObserver)
    }

    internal class AbTestInfoCallback : AbInfoCallback {
        /**
         * Stores the view time on the cached experiment and in LocalStore under an ab_view key,
         * then refreshes the visible list, saves the name to search history and opens the detail
         * page. Example: app "10001", id 7 gives "ab_view:10001:7".
         */
        override fun onAbInfoClick(abInfo: AbTestExperiment) {
            val vm = AbTestViewModel.get(abInfo.appId)
            val id = abInfo.id
            val data = abInfo.name
            val now = System.currentTimeMillis()
            // If the experiment is no longer cached, no time is stored, but the history entry and
            // detail page still follow.
            vm.experiments.find { it.id == id }?.also {
                it.viewTime = now
                LocalStore.putLong("ab_view:${vm.appId}:$id", now)
                vm.refreshVisible()
            }

            SearchHistory.addHistory(data)
            FloatingPanel.show(AbTestDetailPage(abInfo))
        }
    }
}
