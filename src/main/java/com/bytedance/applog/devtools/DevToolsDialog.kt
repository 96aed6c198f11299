/*
 * Shows devtools pages as in-window overlays. Each dialog inflates a root view from the stored
 * host Activity, adds it to the stored root FrameLayout on show and removes it when its dismiss
 * animation ends. Every dialog's DialogController is pushed onto a shared stack at construction,
 * and the last entry is treated as the top for focus. The companion keeps weak Activity and frame
 * references, an open counter and one animating flag shared by all dialogs, so
 * setActivityReference and setRootView have to run before a dialog is built or shown.
 */
package com.bytedance.applog.devtools

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

class DevToolsDialog(
    internal val page: BaseDialogPage,
) {
    /**
     * Needs activityRef to be set and still holding an Activity at construction;
     * DialogFactory.create checks both before calling the constructor.
     */
    private val rootView: View =
        LayoutInflater.from(activityRef!!.get()).inflate(R.layout.applog_devtools_dialog, null)

    internal var holder: DialogController = DialogController(
        this, openCount
    )

    init {
        // Marks the devtools view tree so searches of the host's views skip it.
        rootView.tag = DevToolsViewTag
        // The controller is pushed at construction, so a dialog that was created but never shown
        // is already on the stack and can be the top that requestFocusTop focuses.
        dialogStack.add(holder)
    }

    val view: View
        get() = rootView

    val visibleBounds: Rect?
        get() = null

    /**
     * Inflates the page's layout into the content view the first time only, then binds it.
     */
    fun showContent(cv: ViewGroup) {
        if (page.contentView != null) {
            return
        }
        val v = LayoutInflater.from(cv.context).inflate(page.layoutId, cv, false)
        page.contentView = v
        cv.addView(v)
        page.bindView(this, v)
    }

    fun dismiss() {
        // The flag lives in the companion, so while any dialog's dismiss animation runs, dismiss
        // and show on every dialog return without doing anything.
        if (!animating.compareAndSet(false, true)) {
            return
        }

        DevToolsUtils.hideKeyboard()

        // This cleanup is handed to DismissAnimationListener on the fade animator. It clears the
        // animating flag last, which is what lets show and dismiss run again.
        holder.let { holder ->
            val onEnd = {
                openCount--

                if (rootView.parent != null && rootView.parent is ViewGroup) {
                    (rootView.parent as ViewGroup).removeView(rootView)
                } else {
                    // Fallback for when the view has no ViewGroup parent; it does nothing once the
                    // frame reference is null or cleared.
                    rootFrameLayout?.get()?.removeView(rootView)
                }
                val i = dialogStack.indexOf(this.holder)
                if (page.removeOnDismiss() && i >= 0) {
                    // A page whose removeOnDismiss returns false keeps its controller on the
                    // stack. There requestFocusTop can still pick it, while dismissAll skips it
                    // because shown is false.
                    dialogStack.removeAt(i)
                }
                if (dialogStack.isNotEmpty()) {
                    dialogStack.last().rootView.requestFocus()
                }
                animating.set(false)
            }
            animating.set(true)
            // Cleared when the animation starts rather than when it ends, so dismissAll ignores a
            // dialog that is already closing.
            holder.shown = false
            // 内容view下移
            val slideAnimator =
                ObjectAnimator.ofFloat(holder.contentView, "y", holder.contentView.y, holder.rootView.height.toFloat())
            slideAnimator.duration = 300
            slideAnimator.start()
            // 背景蒙版透明暗
            val bgAnimator =
                ValueAnimator.ofFloat(1f, 0f)
            bgAnimator.duration = 300
            bgAnimator.addUpdateListener(AlphaUpdateListener(holder))
            bgAnimator.addListener(DismissAnimationListener(holder, onEnd))
            bgAnimator.start()

            // The page is notified as the animations start, before its view is removed.
            holder.dialog.page.onDismiss()

            // 恢复为不调整模式
            ActivityTracker.run {
                if (softInputResize) {
                    val activity = currentActivity()
                    activity?.window?.run {
                        // After masking to the adjust bits, the mode is replaced with
                        // ADJUST_NOTHING whenever it holds anything else, which undoes what show
                        // set, including the keyboard state bits.
                        if (attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
                        }
                    }
                }
            }

        }
    }

    fun show() {
        if (animating.get()) {
            return
        }

        DevToolsUtils.hideKeyboard()

        // Detaching first lets a repeated show re-add the same view, since addView throws for a
        // child that already has a parent.
        if (rootView.parent is ViewGroup) {
            (rootView.parent as ViewGroup).removeView(rootView)
        }
        // With no frame set the view stays detached, yet openCount is still incremented below.
        rootFrameLayout?.get()?.addView(rootView)

        openCount++

        holder.rootView.requestFocus()

        // 不调整模式时，改为调整大小并显示软键盘
        ActivityTracker.run {
            if (softInputResize) {
                val activity = currentActivity()
                activity?.window?.run {
                    // Switches to resize with an always-visible keyboard only when the adjust bits
                    // are ADJUST_NOTHING, leaving a mode the host set itself untouched.
                    if (attributes.softInputMode and WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                        setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        )
                    }
                }
            }
        }
    }

    class DialogFactory {
        /**
         * Builds a dialog for the page without showing it; null while no host Activity is set.
         */
        fun create(page: BaseDialogPage): DevToolsDialog? {
            if (activityRef?.get() == null) {
                return null
            }
            return DevToolsDialog(page)
        }

        fun requestFocusTop() {
            if (dialogStack.isEmpty()) {
                return
            }
            dialogStack.last().rootView.requestFocus()
        }

        fun showJsonDialog(
            json: JSONObject?
        ): DevToolsDialog? {
            // A null json returns null and no dialog is built.
            if (activityRef == null || json == null) {
                return null
            }
            val dialog = DevToolsDialog(
                JsonDialogPage(json)
            )
            dialog.show()
            return dialog
        }

        fun showDialog(
            title: String,
            content: String,
            okText: String? = null,
            cancelText: String? = null,
            onOkListener: View.OnClickListener? = null,
            onCancelListener: View.OnClickListener? = null,
            otherText: String? = null,
            onOtherListener: View.OnClickListener? = null,
        ): DevToolsDialog? {
            if (activityRef == null) {
                return null
            }
            val dialog = DevToolsDialog(
                ConfirmDialog(
                    title, content, okText = okText, cancelText = cancelText,
                    onOkListener = onOkListener, onCancelListener = onCancelListener,
                    otherText = otherText, onOtherListener = onOtherListener
                )
            )
            dialog.show()
            return dialog
        }

        /**
         * Returns the root frame's visible bottom minus the screen height minus the status bar
         * height. For example, bottom 2400, heightPixels 2340 and a 63 px status bar give -3.
         */
        fun getStatusBarOffset(): Int {
            if (activityRef == null || rootFrameLayout == null) {
                return 0
            }
            // 获取状态栏高度
            var statusBarHeight = 0
            // Both weak references must still hold their objects here; only the holders are
            // checked above.
            with(activityRef!!.get()!!.resources) {
                val resourceId = getIdentifier("status_bar_height", "dimen", "android")
                statusBarHeight = getDimensionPixelSize(resourceId)
            }

            val rect = Rect()
            rootFrameLayout!!.get()!!.getGlobalVisibleRect(rect)
            val heightPixels = activityRef!!.get()!!.resources.displayMetrics.heightPixels
            val offset = rect.bottom - heightPixels - statusBarHeight
            return offset
        }

        val contextRef: WeakReference<Activity>?
            get() = activityRef

        val rootHeight: Int
            get() {
                // Returns 0 when no frame is set; otherwise the frame's measured height, which
                // stays 0 until it has been measured.
                return (rootFrameLayout ?: return 0).get()!!.measuredHeight
            }
    }

    companion object {
        /**
         * These are weak, so a finished Activity and its frame can be collected. get() then
         * returns null, and create refuses to build a dialog.
         */
        var activityRef: WeakReference<Activity>? = null
        var rootFrameLayout: WeakReference<FrameLayout>? = null

        @Volatile
        private var openCount = 0
        val factory = DialogFactory()
        internal val dialogStack = LinkedList<DialogController>()

        fun checkOpenCount() = openCount

        fun setActivityReference(activity: Activity) {
            activityRef = WeakReference(activity)
        }

        fun setRootView(root: FrameLayout) {
            rootFrameLayout = WeakReference(root)
        }

        /**
         * Drops the references only when they still point at this Activity.
         */
        fun clearActivityReference(activity: Activity) {
            if (activityRef?.get() === activity) {
                activityRef = null
                rootFrameLayout = null
            }
        }

        /**
         * Builds and shows a dialog for the page; null while no host Activity is set.
         */
        fun show(page: BaseDialogPage): DevToolsDialog? {
            return factory.create(page)?.apply { show() }
        }

        /**
         * Dismisses every shown dialog except the panel's own.
         */
        fun dismissAll() {
            val panelDialog = DevToolsPanel.instance?.dialogWeakRef?.get()
            for (controller in dialogStack.toList()) {
                if (controller.shown && controller.dialog !== panelDialog) {
                    controller.dialog.dismiss()
                }
            }
        }
        @Volatile
        private var animating = AtomicBoolean(false)
    }
}
