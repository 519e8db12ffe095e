// Stand-in for azoft's CarouselLayoutManager: a LayoutManager that lays equal-sized items in one row
// (the app's carousels are all horizontal) and keeps one of them centred. Scrolling moves a pixel
// offset; the item under the centre is the "center item". A PostLayoutListener may transform each
// child after layout.
package com.azoft.carousellayoutmanager

import android.graphics.PointF
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

open class CarouselLayoutManager(private val orientation: Int) : RecyclerView.LayoutManager(),
    RecyclerView.SmoothScroller.ScrollVectorProvider {

    /** Gets each child and its distance from the centre, in items (negative = before the centre). */
    interface PostLayoutListener {
        fun transformChild(child: View, itemPositionToCenterDiff: Float, orientation: Int)
    }

    private var postLayoutListener: PostLayoutListener? = null
    private var maxVisibleItems = 2
    private var pendingPosition = RecyclerView.NO_POSITION
    private var scrollOffset = 0
    private var itemSize = 0

    fun setPostLayoutListener(postLayoutListener: PostLayoutListener?) {
        this.postLayoutListener = postLayoutListener
        requestLayout()
    }

    /** Items laid out on each side of the centre one. */
    fun setMaxVisibleItems(maxVisibleItems: Int) {
        this.maxVisibleItems = maxVisibleItems
        requestLayout()
    }

    fun getCenterItemPosition(): Int {
        if (pendingPosition != RecyclerView.NO_POSITION) return pendingPosition
        if (itemSize == 0 || itemCount == 0) return 0
        return (scrollOffset.toFloat() / itemSize).roundToInt().coerceIn(0, itemCount - 1)
    }

    /** Pixels to scroll so the current centre item sits exactly in the centre. */
    fun getOffsetCenterView(): Int = getCenterItemPosition() * itemSize - scrollOffset

    /** Distance that brings [view] to the centre, signed as LinearSmoothScroller's dx/dy. */
    fun getOffsetForCurrentView(view: View): Int = scrollOffset - getPosition(view) * itemSize

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun canScrollHorizontally(): Boolean = true

    override fun scrollToPosition(position: Int) {
        pendingPosition = position
        requestLayout()
    }

    // Only scrolling moves the centre: a child taking focus must not scroll the carousel to itself
    override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean,
                                               focusedChildVisible: Boolean): Boolean = false

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        if (itemCount == 0) return null
        val direction = sign((targetPosition - getCenterItemPosition()).toFloat())
        return PointF(direction, 0f)
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            scrollOffset = 0
            return
        }
        detachAndScrapAttachedViews(recycler)
        val probe = recycler.getViewForPosition(0)
        addView(probe)
        measureChildWithMargins(probe, 0, 0)
        itemSize = getDecoratedMeasuredWidth(probe)
        detachAndScrapView(probe, recycler)
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = pendingPosition.coerceIn(0, state.itemCount - 1) * itemSize
            pendingPosition = RecyclerView.NO_POSITION
        }
        scrollOffset = scrollOffset.coerceIn(0, (state.itemCount - 1) * itemSize)
        fill(recycler, state.itemCount)
    }

    override fun scrollHorizontallyBy(delta: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        if (state.itemCount == 0 || itemSize == 0) return 0
        val target = (scrollOffset + delta).coerceIn(0, (state.itemCount - 1) * itemSize)
        val consumed = target - scrollOffset
        scrollOffset = target
        fill(recycler, state.itemCount)
        return consumed
    }

    // Lays out the items within maxVisibleItems of the centre, farthest first so the centre is on top
    private fun fill(recycler: RecyclerView.Recycler, count: Int) {
        detachAndScrapAttachedViews(recycler)
        val current = if (itemSize == 0) 0f else scrollOffset.toFloat() / itemSize
        val center = current.roundToInt()
        val centerX = paddingLeft + (width - paddingLeft - paddingRight) / 2f
        val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val positions = (maxOf(0, center - maxVisibleItems)..minOf(count - 1, center + maxVisibleItems))
            .sortedByDescending { abs(it - current) }
        for (position in positions) {
            val diff = position - current
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)
            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            val left = (centerX + diff * itemSize - w / 2f).roundToInt()
            val top = (centerY - h / 2f).roundToInt()
            layoutDecoratedWithMargins(view, left, top, left + w, top + h)
            postLayoutListener?.transformChild(view, diff, orientation)
        }
        for (holder in recycler.scrapList.toList()) {
            recycler.recycleView(holder.itemView)
        }
    }
}
