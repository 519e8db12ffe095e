/*
 * Replaces the smooth scroll to a position with a LinearSmoothScroller whose speed is fixed and
 * whose distance comes from the carousel's own centring offset.
 */
package com.meldaro.diaries.components.layoutmanagers

import android.util.DisplayMetrics
import android.view.View
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import com.azoft.carousellayoutmanager.CarouselLayoutManager

/**
 * Carousel whose smooth scroll to an item runs at one fixed, slower speed (100 ms per inch) and
 * ends with that item centred.
 */
class FixedSpeedCarouselLayoutManager(orientation: Int) : CarouselLayoutManager(orientation) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val scroller = object : LinearSmoothScroller(recyclerView.context) {
            // This is milliseconds per pixel. At 440 dpi it gives 100 / 440 ≈ 0.23 ms, so 1000 px
            // take about 230 ms.
            override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 100f / displayMetrics.densityDpi

            // The snap preference is ignored. The distance is the carousel's offset for the view,
            // and 0 on the axis that does not scroll.
            override fun calculateDxToMakeVisible(view: View, snapPreference: Int) =
                if (canScrollHorizontally()) getOffsetForCurrentView(view) else 0

            override fun calculateDyToMakeVisible(view: View, snapPreference: Int) =
                if (canScrollVertically()) getOffsetForCurrentView(view) else 0
        }
        scroller.targetPosition = position
        startSmoothScroll(scroller)
    }
}
