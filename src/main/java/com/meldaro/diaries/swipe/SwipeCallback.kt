package com.meldaro.diaries.swipe

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.meldaro.diaries.navigation.list.TasksListFragment.ItemMoveListener

abstract class SwipeCallback(private val listener: ItemMoveListener) : ItemTouchHelper.Callback() {

    /**
     * NO_POSITION means no drag has been recorded.
     */
    private var fromPosition = RecyclerView.NO_POSITION
    private var toPosition = RecyclerView.NO_POSITION

    /** Flag to indicate whether we want to make our items draggable or not  */
    override fun isLongPressDragEnabled(): Boolean {
        return true
    }

    /**
     * Flag to indicate whether we want to make swipe enabled
     */
    override fun isItemViewSwipeEnabled(): Boolean {
        return true
    }

    /**
     * Remembers the first and the last positions of a drag and asks the listener whether the move is allowed.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: ViewHolder, target: ViewHolder): Boolean {
        // Only the first onMove of a drag sets fromPosition; toPosition follows each allowed step.
        val from = viewHolder.adapterPosition
        val to = target.adapterPosition
        if (fromPosition == RecyclerView.NO_POSITION) {
            fromPosition = from
        }
        return listener.canItemMove(from, to).also { if (it) toPosition = to }
    }

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: ViewHolder): Int {
        val view = viewHolder.itemView
        val data = view.tag
        val group = getSwipeGroup(data)
        // The swipe group is used as drag directions; swipe directions are always 0.
        return makeMovementFlags(group, 0)
    }

    abstract fun getSwipeGroup(item: Any?): Int

    override fun onSwiped(viewHolder: ViewHolder, direction: Int) {
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        // Reports one move per drag, from the first to the last position, and only if the item
        // ended elsewhere.
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION && fromPosition != toPosition) {
            notifyMove(fromPosition, toPosition)
        }
        fromPosition = RecyclerView.NO_POSITION
        toPosition = RecyclerView.NO_POSITION
    }

    fun getFromPosition(): Int {
        return fromPosition
    }

    fun setFromPosition(fromPosition: Int) {
        this.fromPosition = fromPosition
    }

    fun getToPosition(): Int {
        return toPosition
    }

    fun setToPosition(toPosition: Int) {
        this.toPosition = toPosition
    }

    fun notifyMove(fromPosition: Int, toPosition: Int) {
        listener.onItemMoved(fromPosition, toPosition)
    }
}
