/*
 * Draws a row of page dots over a horizontally paging RecyclerView: one inactive dot for each
 * adapter item, centered near the bottom edge, plus an active dot that slides toward the next
 * position as the first visible child scrolls off. All sizes are fixed dp values converted to
 * pixels with the system display density.
 */
package com.meldaro.diaries.ui.support

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PageIndicatorDecoration(
        private val activeColor: Int,
        private val inactiveColor: Int
) : RecyclerView.ItemDecoration() {

    companion object {
        private val density: Float = Resources.getSystem().displayMetrics.density
    }

    /**
     * Example at density 2: each dot is 8 px across, gaps are 16 px, and the row's center line
     * sits 16 px above the bottom edge.
     */
    private val bottomMargin = (16 * density).toInt()
    private val strokeWidth = 4 * density
    private val dotDiameter = 4 * density
    private val dotGap = 8 * density

    private val interpolator = AccelerateDecelerateInterpolator()

    private val paint: Paint = Paint().apply {
        strokeWidth = this@PageIndicatorDecoration.strokeWidth
        style = Paint.Style.STROKE
        isAntiAlias = true
    }

    private fun drawInactiveDots(c: Canvas, left: Float, y: Float,
                                 itemCount: Int) {

        val itemWidth = dotDiameter + dotGap
        paint.color = inactiveColor
        var xP = left
        for (i in 0 until itemCount) {
            c.drawCircle(xP, y, dotDiameter / 2, paint)
            xP += itemWidth
        }
    }

    private fun drawActiveDot(c: Canvas, left: Float, y: Float,
                              activePosition: Int, offset: Float) {

        val itemWidth = dotDiameter + dotGap
        paint.color = activeColor
        if (offset == 0f) {
            c.drawCircle(left + itemWidth * activePosition,
                    y, dotDiameter / 2, paint)
        } else {
            // Shift the active dot towards the next one while scrolling
            var w = dotDiameter * offset
            w += (dotGap * offset)
            c.drawCircle(left + itemWidth * activePosition.toFloat() + w,
                    y, dotDiameter / 2, paint)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)

        val adapter = parent.adapter!!
        val itemCount = adapter.itemCount

        val totalLength = dotDiameter * itemCount
        val paddingBetween = Math.max(0, itemCount - 1) * dotGap
        val indicatorTotalLength = totalLength + paddingBetween
        // Example: 3 items give 24 + 32 = 56 px, so in a 400 px wide parent the dot centers fall
        // at 172, 196 and 220.
        val indicatorLeft = (parent.width - indicatorTotalLength) / 2F
        val indicatorPosY = parent.height - bottomMargin * 0.5f

        drawInactiveDots(c, indicatorLeft, indicatorPosY, itemCount)

        // This cast means the RecyclerView must use a LinearLayoutManager or one of its
        // subclasses.
        val layoutManager = parent.layoutManager as LinearLayoutManager

        val activePosition = layoutManager.findFirstVisibleItemPosition()
        if (activePosition == RecyclerView.NO_POSITION) {
            return
        }

        val activeChild = layoutManager.findViewByPosition(activePosition)!!
        val left = activeChild.left
        val width = activeChild.width

        // A child scrolled to left -200 in a 400 px width gives 0.5, which the interpolator keeps
        // at 0.5, so drawActiveDot moves the dot by 0.5 × 24 = 12 px, halfway to the next dot.
        val progress = interpolator.getInterpolation(left * -1 / width.toFloat())

        drawActiveDot(c, indicatorLeft, indicatorPosY, activePosition, progress)

    }
}
