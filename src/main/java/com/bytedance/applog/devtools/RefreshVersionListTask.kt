/*
 * Rebuilds the A/B version list by hiding the loading view and adding one item view per version.
 * Selecting a version makes it current and marks only versions with that name as selected. It then
 * queues a fresh instance of this task.
 */
package com.bytedance.applog.devtools

import android.view.View
import android.widget.LinearLayout

class RefreshVersionListTask(
    private val container: LinearLayout,
    private val owner: AbTestDetailPage
) : Runnable {
    override fun run() {
        owner.loadingView?.visibility = View.GONE
        container.removeAllViews()
        for (version in owner.abInfo.versions) {
            container.addView(AbVersionItemView(container.context, version, owner.mockEnabled,
                object : AbVersionSelectListener {
                    override fun onVersionSelected(versionId: Int) {
                        owner.abInfo.currentVersion = version.name
                        for (v in owner.abInfo.versions) {
                            v.selected = v.name == owner.abInfo.currentVersion
                        }
                        // This is posted rather than run directly, so the rebuild, which removes
                        // the clicked item view, happens after this callback returns.
                        owner.versionListLayout?.let {
                            it.post(
                                RefreshVersionListTask(
                                    it,
                                    owner
                                )
                            )
                        }
                    }
                }
            ))
        }
    }
}
