/*
 * Draggable floating entry button showing an event count and an upload percentage. A drag moves it
 * with the finger within vertical bounds. On release it snaps to the nearer side edge through
 * FloatAnimator, which eases it over 400 ms on the main looper and stores the final position in
 * LocalStore. A press released within 150 ms also counts as a click. Each move reports the new Y
 * and each snap reports the chosen side to the constructor callbacks.
 */
package com.bytedance.applog.devtools

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.math.min

internal class FloatingEntryView(
    context: Context,
    private val onYChanged: ValueCallback<Float>,
    private val onLeftRightChange: ValueCallback<Boolean>
) : FrameLayout(context) {

    private var viewListener: DevToolsEntryListener? = null

    private var startX = 0f
    private var startY = 0f
    private var downTime = 0L
    private var downRawX = 0f
    private var downRawY = 0f
    /**
     * maxX is the parent width minus this view's width, the rightmost x; maxY is the full parent
     * height, so height is subtracted where it is used.
     */
    private var maxX = 0
    private var maxY = 0
    private var minY = 0
    private var isOnLeft = true
    /**
     * Y kept on entering landscape and restored by the next portrait snap; 0 means nothing saved.
     */
    private var savedY = 0f

    private var eventCountView: TextView? = null
    private var uploadRateView: TextView? = null

    companion object {
        const val EDGE_MARGIN = 20f
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        parent?.let {
            val isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            if (isLandscape) {
                // 保存旧 Y 值
                savedY = y
            }
            (it as ViewGroup).post {
                // Posted to the parent so the bounds are read after layout for the new
                // orientation.
                updateBounds()
                snapToEdge(isOnLeft, isLandscape)
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = x
                startY = y
                downRawX = event.rawX
                downRawY = event.rawY
                downTime = System.currentTimeMillis()

                val parent = parent as ViewGroup?
                if (parent != null) {
                    maxX = parent.width - width
                    maxY = parent.height
                }
                // Stops a running snap animation so it does not fight the drag.
                animator.handler.removeCallbacks(animator)
            }
            MotionEvent.ACTION_MOVE -> {
                // Follows raw screen deltas from the press point, so the offset stays right while
                // the view itself moves.
                x = startX + event.rawX - downRawX
                // Y is clamped to [minY, maxY - height - EDGE_MARGIN]. With a 1000 px parent and a
                // 100 px view, a drag to 950 stops at 880 and a drag to 5 stops at 20; x is not
                // clamped.
                y = (startY + event.rawY - downRawY).let {
                    // 限制顶部, 菜单不要滚出去
                    val top = if (it < minY) minY.toFloat() else it
                    // 限制底部, 菜单不要滚动出去
                    if (top > maxY - height - EDGE_MARGIN) maxY - height - EDGE_MARGIN else top
                }
                onYChanged.onReceiveValue(y)
            }
            MotionEvent.ACTION_UP -> {
                // Drops any landscape-saved Y so the snap keeps the dragged position.
                savedY = 0f
                snapToEdge(isOnLeftSide(), false)
                // 按下时间很短时视为点击
                if (System.currentTimeMillis() - downTime < 150) {
                    viewListener?.run { onClick(this@FloatingEntryView) }
                }
            }
        }
        return true
    }

    fun updateBounds() {
        (parent as ViewGroup?)?.also {
            maxX = it.width - width
            maxY = it.height
        }
    }

    fun moveBy(dx: Float, dy: Float) {
        x += dx
        y += dy
        onYChanged.onReceiveValue(y)
    }

    /**
     * 当前悬浮按钮是否靠在左侧
     */
    fun isOnLeftSide(): Boolean {
        // Integer half of maxX: with maxX 900, x 449 counts as left and 450 as right. The result
        // is cached in isOnLeft for snaps after rotation.
        return (x < maxX / 2).also { isOnLeft = it }
    }

    fun snapToEdge(isLeft: Boolean, isLandscapeMode: Boolean) {
        // Target x sits EDGE_MARGIN from the chosen edge. Y is clamped into [0, maxY - height], so
        // the bottom limit is EDGE_MARGIN looser here than during a drag.
        val tempTargetX = if (isLeft) EDGE_MARGIN else (maxX - EDGE_MARGIN)
        var y = y

        if (!isLandscapeMode && savedY != 0f) {
            y = savedY
            savedY = 0f
        }

        val targetY: Float = (y.coerceAtLeast(0f)).coerceAtMost(maxY - height.toFloat())

        animator.targetX = tempTargetX
        animator.targetY = targetY
        // Anchors the easing progress computed in FloatAnimator.run.
        animator.startTime = System.currentTimeMillis()
        animator.handler.post(animator)

        onLeftRightChange.onReceiveValue(isLeft)
    }

    fun setEventCount(num: Int) {
        eventCountView?.text = "$num"
    }

    fun setUploadRate(rate: Float) {
        // Rate is a fraction truncated to a whole percent: 0.537 shows "53%".
        uploadRateView?.text = "${(100f * rate).toInt()}%"
    }

    init {
        inflate(context, R.layout.applog_devtools_entry, this)
        eventCountView = findViewById(R.id.event_count)
        uploadRateView = findViewById(R.id.upload_rate)
        setEventCount(0)
        setUploadRate(0f)
        // Keeps the top edge at least EDGE_MARGIN below the parent top while dragging.
        minY = EDGE_MARGIN.toInt()
        isClickable = true
    }

    inner class FloatAnimator : Runnable {
        val handler = Handler(Looper.getMainLooper())
        var targetX = 0f
        var targetY = 0f
        var startTime = 0L
        /**
         * Each frame moves the view by the remaining distance times the elapsed fraction of 400 ms
         * and reposts itself until that fraction reaches 1, then stores the position. Example: 200
         * ms in with 100 px left, it moves 50 px. It stops without saving once the root view has
         * no parent.
         */
        override fun run() {
            if (rootView == null || rootView.parent == null) {
                return
            }
            var dx:Float
            var dy:Float
            val percent = min(1f, (System.currentTimeMillis() - startTime) / 400f)
            dx = (targetX - x) * percent
            dy = (targetY - y) * percent
            moveBy(dx, dy)
            if (percent < 1) {
                handler.post(this)
            } else {
                LocalStore.putFloatButtonX(x)
                LocalStore.putFloatButtonY(y)
            }
        }
    }

    /**
     * Initialised after the init block, following declaration order, so init must not use it.
     */
    private val animator = FloatAnimator()

    fun setViewListener(listener: DevToolsEntryListener) {
        viewListener = listener
    }
}
