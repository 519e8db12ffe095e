// Stand-in for azoft's CenterScrollListener: when a scroll settles, smooth-scrolls the carousel so
// the nearest item sits exactly in the centre.
package com.azoft.carousellayoutmanager

import androidx.recyclerview.widget.RecyclerView

open class CenterScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val layoutManager = recyclerView.layoutManager as? CarouselLayoutManager ?: return
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val offset = layoutManager.getOffsetCenterView()
            if (offset != 0) recyclerView.smoothScrollBy(offset, 0)
        }
    }
}
