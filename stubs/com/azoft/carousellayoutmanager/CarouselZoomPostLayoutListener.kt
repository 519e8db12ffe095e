// Stand-in for azoft's CarouselZoomPostLayoutListener: shrinks items by their distance from the
// centre and pulls them inwards so the shrunken items still touch.
package com.azoft.carousellayoutmanager

import android.view.View
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.sign

open class CarouselZoomPostLayoutListener : CarouselLayoutManager.PostLayoutListener {

    override fun transformChild(child: View, itemPositionToCenterDiff: Float, orientation: Int) {
        val distance = abs(itemPositionToCenterDiff)
        val scale = 1f / (1f + distance / 4f)
        child.scaleX = scale
        child.scaleY = scale
        // the centre of an item at distance d moves to 4·ln(1 + d/4) item sizes, the integral of scale
        val shift = sign(itemPositionToCenterDiff) * 4f * ln(1f + distance / 4f) - itemPositionToCenterDiff
        child.translationX = shift * child.width
    }
}
