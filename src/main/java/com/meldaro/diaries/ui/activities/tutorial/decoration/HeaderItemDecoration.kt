/*
 * Shows a layout as a header above adapter item 0: getItemOffsets measures it and reserves its
 * height, and onDraw paints it into that gap.
 */
package com.meldaro.diaries.ui.activities.tutorial.decoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws the given layout as a header above the first item, which is pushed down to make room.
 */
class HeaderItemDecoration(context: Context, parent: RecyclerView, @LayoutRes layoutId: Int)
    : RecyclerView.ItemDecoration() {

    /**
     * Inflated against the list for its layout params but never added to it, so it is measured and
     * drawn by hand.
     */
    private val header: View = LayoutInflater.from(context).inflate(layoutId, parent, false)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) {
            // Measured to the list's inner width with free height; the layout at 0,0 gives it the
            // size that draw uses.
            header.measure(View.MeasureSpec.makeMeasureSpec(parent.width - parent.paddingLeft - parent.paddingRight, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            header.layout(0, 0, header.measuredWidth, header.measuredHeight)
            outRect.top = header.measuredHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (parent.getChildAdapterPosition(child) == 0) {
                // Puts the header's bottom at the outer edge of the item's top margin; nothing is
                // drawn while item 0 is scrolled out of view.
                val top = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin - header.measuredHeight
                c.save()
                c.translate(parent.paddingLeft.toFloat(), top.toFloat())
                header.draw(c)
                c.restore()
            }
        }
    }
}
