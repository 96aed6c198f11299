package com.bytedance.applog.devtools

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Equal gaps between the cells of a grid with spanCount columns; rows after the first get a top
 * gap.
 */
class GridSpacingDecoration(private val spanCount: Int, private val spacingPx: Int) :
    RecyclerView.ItemDecoration() {

    /**
     * Example with spanCount 3 and spacingPx 12: columns get left/right 0/8, 4/4 and 8/0, so each
     * gap between cells is 12.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        outRect.left = column * spacingPx / spanCount
        outRect.right = spacingPx - (column + 1) * spacingPx / spanCount
        // The first spanCount positions form the top row and get no top gap.
        outRect.top = if (position >= spanCount) spacingPx else 0
    }
}
