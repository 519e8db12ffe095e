/*
 * Lists the current profile's undated events as tasks that can be reordered by dragging.
 * setupViews builds an EventListAdapter that starts drags through touchHelper, attaches an
 * ItemTouchHelper driven by TaskDragCallback, and loads once. The adapter is also passed to
 * TaskDragCallback as its ItemMoveListener. loadData posts loadTasks, which submits the helper's
 * undated events for the stored profile id.
 */
package com.meldaro.diaries.navigation.list

import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.events.EventListAdapter
import com.meldaro.diaries.swipe.SwipeCallback
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.preferences.AppPreferences
import kotlinx.android.synthetic.main.fragment_entity_list.*

class TasksListFragment : EntityListFragment() {

    // Set in setupViews; onProfileSelected and loadTasks use it and would throw if reached before
    // that.
    private lateinit var adapter: EventListAdapter

    // Assigned in setupViews right after the adapter. The drag listener reads it only when a drag
    // starts, so it is already set by then.
    private lateinit var touchHelper: ItemTouchHelper

    override fun onProfileSelected(profile: Profile) {
        loadData()
        // Posted after the load request, so it is queued behind loadTasks.
        handler.post { adapter.notifyDataSetChanged() }
    }

    override fun isChecked(): Boolean = true

    override fun getEmptyTextResId(): Int = R.string.tasks_list_empty

    override fun setupViews() {
        super.setupViews()
        setHasOptionsMenu(false)
        val activity = activity!!
        adapter = EventListAdapter(activity, object : DragStartListener {
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                touchHelper.startDrag(viewHolder)
            }
        }, this)
        entity_recycler.adapter = adapter
        touchHelper = ItemTouchHelper(TaskDragCallback(adapter))
        touchHelper.attachToRecyclerView(entity_recycler)
        entity_recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        entity_recycler.scheduleLayoutAnimation()
        loadData()
    }

    override fun loadData() {
        handler.post { loadTasks() }
    }

    private fun loadTasks() {
        val helper = HelperFactory.getHelper()
        val profileId = AppPreferences.getCurrentProfileId(context!!)
        adapter.submitList(helper.getEventsWithoutDate(profileId).toMutableList())
    }

    class TaskDragCallback(listener: ItemMoveListener) : SwipeCallback(listener) {
        /**
         * Completed events fall in swipe group 0; any other item, including null or a non-Event,
         * falls in group 3.
         */
        override fun getSwipeGroup(item: Any?): Int =
            if (item is Event && item.isEventCompleted) {
                0
            } else {
                3
            }
    }

    // Implemented by the adapter handed to TaskDragCallback. canItemMove reports whether a move
    // between two positions is allowed, and onItemMoved is told of a move.
    interface ItemMoveListener {
        fun onItemMoved(fromPosition: Int, toPosition: Int)

        fun canItemMove(fromPosition: Int, toPosition: Int): Boolean
    }

    interface DragStartListener {
        fun onStartDrag(viewHolder: RecyclerView.ViewHolder)
    }
}
