/*
 * Shows one A/B experiment's details in a floating panel and lets the user mock which version the
 * device is grouped into. bindView fills the info card from abInfo, sets up the mock switch and OK
 * button, then fetches the experiment's versions on a background thread and posts them back to the
 * list view on the UI thread. The switch state is kept in the AbTestViewModel repository for this
 * app, and applyVersionChange writes the chosen version's config into LocalStore so it takes
 * effect after the app restarts.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import com.bytedance.applog.devtools.ui.component.CommonButton
import com.bytedance.applog.devtools.ui.component.ConfigCardView
import com.bytedance.applog.devtools.ui.component.LoadingView
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class AbTestDetailPage(val abInfo: AbTestExperiment) : FloatingPanel(
    R.layout.applog_devtools_sub_ab_test_detail, "实验详情"
) {

    /**
     * Mirrors the mock switch; it is seeded from the repository in bindView and controls the OK
     * button's visibility and whether version rows are editable.
     */
    var mockEnabled = false

    /**
     * Null until bindView looks it up; both the switch listener and the loader thread post tasks
     * to it so row updates run on the UI thread.
     */
    var versionListLayout: LinearLayout? = null

    var loadingView: LoadingView? = null

    val dateFormat = SimpleDateFormat("yyyy.MM.dd")

    override fun bindView(view: View) {
        val info = view.findViewById<ConfigCardView>(R.id.base_info)
        info.expand()
        val blankHeight = DevToolsUtils.dpToPx(view.context, 4f).toInt()

        info.addView(ConfigInfoView(view.context, "实验名称").apply { setText(abInfo.name) })
        info.addView(BlankView(view.context, 0, blankHeight))
        info.addView(ConfigInfoView(view.context, "实验类型").apply { setText("客户端实验") })
        info.addView(BlankView(view.context, 0, blankHeight))
        info.addView(ConfigInfoView(view.context, "实验描述").apply {
            setText(abInfo.description ?: "--")
        })
        info.addView(BlankView(view.context, 0, blankHeight))
        // RUNNING and END add a status row plus start and end time rows; DEBUG and TO_SCHEDULE add
        // only a status row; any other status adds nothing after the description.
        when (abInfo.status) {
            ExperimentStatus.RUNNING -> {
                info.addView(ConfigInfoView(view.context, "实验状态").apply { setText("进行中") })
                info.addView(BlankView(view.context, 0, blankHeight))
                info.addView(ConfigInfoView(view.context, "实验开始时间").apply {
                    // Times are taken as epoch seconds and multiplied by 1000 for Date, so
                    // 1700000000 becomes 1700000000000 ms; a null time leaves the row without text
                    // set here.
                    abInfo.startTime?.run {
                        setText(dateFormat.format(Date(toLong() * 1000)))
                    }
                })
                info.addView(BlankView(view.context, 0, blankHeight))
                info.addView(ConfigInfoView(view.context, "实验结束时间").apply {
                    abInfo.endTime?.run {
                        setText(dateFormat.format(Date(toLong() * 1000)))
                    }
                })
            }

            ExperimentStatus.DEBUG -> {
                info.addView(ConfigInfoView(view.context, "实验状态").apply { setText("调试中") })
            }

            ExperimentStatus.TO_SCHEDULE -> {
                info.addView(ConfigInfoView(view.context, "实验状态").apply { setText("等待调度") })
            }

            ExperimentStatus.END -> {
                info.addView(ConfigInfoView(view.context, "实验状态").apply { setText("已结束") })
                info.addView(BlankView(view.context, 0, blankHeight))
                info.addView(ConfigInfoView(view.context, "实验开始时间").apply {
                    abInfo.startTime?.run {
                        setText(dateFormat.format(Date(toLong() * 1000)))
                    }
                })
                info.addView(BlankView(view.context, 0, blankHeight))
                info.addView(ConfigInfoView(view.context, "实验结束时间").apply {
                    abInfo.endTime?.run {
                        setText(dateFormat.format(Date(toLong() * 1000)))
                    }
                })
            }

            else -> {

            }
        }

        // The switch and OK button start from the repository's stored modified flag, not from
        // abInfo.modified.
        mockEnabled = AbTestViewModel.get(abInfo.appId).isModified(abInfo.id)

        val okBtn = view.findViewById<CommonButton>(R.id.ok_btn)
        val editSwitch = view.findViewById<Switch>(R.id.edit_switch)
        // Initially hidden with GONE, while the switch listener below hides it with INVISIBLE.
        okBtn.visibility = if (mockEnabled) View.VISIBLE else View.GONE
        okBtn.setListener {
            applyVersionChange()
        }
        editSwitch.isChecked = mockEnabled
        // Each toggle stores the flag in the repository and on abInfo, refreshes the repository's
        // visible list, and re-applies editability to the version rows.
        editSwitch.setOnCheckedChangeListener { _, isChecked ->
            mockEnabled = isChecked
            okBtn.visibility = if (isChecked) View.VISIBLE else View.INVISIBLE
            val repo = AbTestViewModel.get(abInfo.appId)
            repo.setModify(abInfo.id, isChecked)
            abInfo.modified = isChecked
            repo.refreshVisible()
            // Skipped if the version list view has not been looked up yet.
            if (versionListLayout != null) {
                versionListLayout?.post(SetEditableTask(versionListLayout!!, mockEnabled))
            }
            DevToolsAnalytics.trackEvent(
                "abtest_mock_switch",
                JSONObject().apply {
                    put("id", abInfo.id)
                    put("switch", isChecked)
                })
        }

        versionListLayout = view.findViewById(R.id.version_list)
        loadingView = view.findViewById(R.id.loading)
        loadingView!!.visibility = View.VISIBLE
        // The detail query runs off the UI thread; results reach the views only through
        // versionListLayout.post.
        thread(start = true) {
            val json = RestClient.instance.queryAbDetail(abInfo.appId, abInfo.id.toString())
            // An empty response or one without a versions key leaves abInfo.versions as it was.
            if (json.length() > 0 && json.has("versions")) {
                val versionArray = json.optJSONArray("versions") ?: JSONArray()
                val versionList = ArrayList<AbTestVersion>()
                for (i in 0 until versionArray.length()) {
                    val versionObj = versionArray.getJSONObject(i)
                    // A missing id becomes -1 and a missing name becomes an empty string.
                    val vid = versionObj.optInt("id", -1)
                    val vName = versionObj.optString("name", "")
                    val vConfig = versionObj.optJSONObject("config")
                    val weight = versionObj.optInt("weight", 0)
                    val version = AbTestVersion(vid, vName)
                    version.config = vConfig
                    // Example: if currentVersion is "B", the version named "B" is selected, and so
                    // is any other version whose id the repository reports as pending.
                    version.selected =
                        abInfo.currentVersion == vName || AbTestViewModel.get(abInfo.appId)
                            .isPending(vid)
                    versionList.add(version)
                }
                // An empty versions array neither replaces abInfo.versions nor posts a refresh.
                if (versionList.isNotEmpty()) {
                    abInfo.versions = versionList
                    versionListLayout?.post(RefreshVersionListTask(versionListLayout!!, this))
                }
            }
        }
    }

    /**
     * Rebuilds the stored AB config so it holds only the version whose name equals
     * abInfo.currentVersion, among this experiment's versions.
     */
    fun applyVersionChange() {
        val version = abInfo.versions.find {
            it.name == abInfo.currentVersion
        }
        // The ids of every version of this experiment, as strings, so they match the string vid
        // kept in stored entries.
        val mockIds = abInfo.versions.map {
            it.id.toString()
        }.toMutableSet()
        val abConfig = LocalStore.getAbConfig(abInfo.appId)
        // Keep only cached configs that do not belong to a version of this experiment
        val newConfig = JSONObject()
        // Example: entries with vid "7" or "8" are dropped when this experiment has versions 7 and
        // 8; entries with other vids, or with no vid at all, are kept.
        for (key in abConfig.keys()) {
            val config = abConfig.optJSONObject(key) ?: continue
            if (!mockIds.contains(config.optString("vid", ""))) newConfig.put(key, config)
        }
        // If no version name matches currentVersion, the result only removes this experiment's
        // entries.
        if (version != null) {
            val config = version.config ?: JSONObject()
            for (key in config.keys()) {
                val value = JSONObject()
                value.put("vid", "${version.id}")
                value.put("val", config.opt(key))
                newConfig.put(key, value)
                val repo = AbTestViewModel.get(abInfo.appId)
                // Each key is also written to the config prefs under "appId:key", for example
                // "<appId>:color" holding {"vid":"7","val":"red"}.
                val finalKey = "${repo.appId}:$key"
                LocalStore.getConfigPrefs()?.edit()?.putString(finalKey, value.toString())?.apply()
            }
            abInfo.currentVersion = version.name
        }
        val repo = AbTestViewModel.get(abInfo.appId)
        repo.refreshVisible()
        // Saved after the loop, so the stored config is replaced in a single write with both the
        // filtered entries and the new ones.
        LocalStore.saveAbConfig(abInfo.appId, newConfig)
        DevToolsDialog.factory.showDialog("修改成功", "模拟实验进组成功，请重新打开APP后验证分流结果", "确认")
        DevToolsAnalytics.trackEvent(
            "abtest_mock_ok",
            JSONObject().apply {
                put("id", abInfo.id)
                put("mock_vid", version?.id)
            })
    }

    override fun onPop() {

    }

}
