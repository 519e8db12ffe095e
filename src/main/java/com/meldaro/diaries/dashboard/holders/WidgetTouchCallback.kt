package com.meldaro.diaries.dashboard.holders

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.swipe.SwipeCallback
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType

class WidgetTouchCallback(listener: TasksListFragment.ItemMoveListener) : SwipeCallback(listener) {

    // The add button cannot be dragged.
    override fun getSwipeGroup(item: Any?): Int {
        // A tag that is null or not a WidgetType can also be dragged up and down.
        return if (item as? WidgetType == WidgetType.ButtonAdd) 0 else ItemTouchHelper.UP or ItemTouchHelper.DOWN
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super reports the move once and resets both positions for the next drag.
        super.clearView(recyclerView, viewHolder)
        viewHolder.itemView.scaleX = 1f
        viewHolder.itemView.scaleY = 1f
    }

    override fun getMovementFlags(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder
    ): Int {
        val swipeGroup = getSwipeGroup(viewHolder.itemView.tag)
        if (swipeGroup != 0) {
            // The item is shrunk while it is handled, and clearView sets the scale back to 1.
            viewHolder.itemView.scaleX = 0.95f
            viewHolder.itemView.scaleY = 0.95f
        }
        return makeMovementFlags(swipeGroup, 0)
    }

}
