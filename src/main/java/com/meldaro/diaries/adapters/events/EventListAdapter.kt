/*
 * Shows events in a RecyclerView with drag reordering, completion toggling, deletion and editing,
 * and serves as the EventListener for every holder it creates. It keeps its own reference to the
 * list passed to submitList. During a drag, canItemMove reorders that list and each event's stored
 * position. onItemMoved then saves every event in the moved range through the database helper. A
 * status change saves the event, asks the host fragment to reload its data, and after a completion
 * may show a share dialog.
 */
package com.meldaro.diaries.adapters.events

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.ListAdapter
import com.meldaro.diaries.holders.EventDragHolder
import com.meldaro.diaries.holders.EventViewHolder
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.share.dialog.ShareDialogFragment
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.util.FlavorChecker
import com.meldaro.diaries.util.ViewHelper
import java.util.Collections
import java.util.Date

class EventListAdapter internal constructor(private val activity: Activity, private val dragStartListener: TasksListFragment.DragStartListener,
                                            private val fragmentHost: TasksListFragment)
    : ListAdapter<Event, EventViewHolder>(EventDiffCallback()), TasksListFragment.ItemMoveListener, EventListener {

    /**
     * Null until submitList is called; removeEvent and the drag methods change this list in place,
     * so a list must have been submitted first or the !! calls throw.
     */
    private var events: MutableList<Event>? = null

    override fun submitList(events: List<Event>?) {
        // The cast keeps the same list object, so later removals and swaps act on the list the
        // adapter was given.
        this.events = events as MutableList<Event>?
        super.submitList(events)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.item_event, parent, false)
        val holder = EventDragHolder(view, this)
        // A press on the handle starts a drag through the fragment's listener; returning false
        // leaves the touch unconsumed.
        holder.dragHandle.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    this@EventListAdapter.dragStartListener.onStartDrag(holder)
                }
                return false
            }
        })
        holder.itemView.setBackgroundColor(ContextCompat.getColor(activity, R.color.background))
        return holder
    }

    private fun removeEvent(event: Event) {
        // Matches by id rather than by object, removes only the first match, and does nothing when
        // no event has that id.
        val index = events!!.indexOfFirst { it.id == event.id }
        if (index != -1) {
            events!!.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    // Offers the share dialog on every tenth completed task until the user has shared
    private fun showShareIfNeeded() {
        // With 20 completed tasks, 20 % 10 == 0 and the dialog shows; with 21 it does not; a count
        // of 0 also passes this test.
        if (FlavorChecker.isHabitsTrackerFlavor() && !AppPreferences.isShared(activity) && HelperFactory.getHelper().numberOfCompletedTasks % 10 == 0L) {
            val shareDialogFragment = ShareDialogFragment()
            val fragmentManager = fragmentHost.fragmentManager
            // Throws if the host fragment has no fragment manager, e.g. when it is not attached.
            shareDialogFragment.show(fragmentManager!!, ShareDialogFragment::class.java.name)
        }
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // subList's end is exclusive, hence the +1; a move from 2 to 5 saves the four events at
        // indices 2 to 5, all of whose positions may have changed.
        for (e in events!!.subList(Math.min(fromPosition, toPosition), Math.max(fromPosition, toPosition) + 1)) {
            HelperFactory.getHelper().update(e, Event::class)
        }
    }

    // Moves the item step by step, swapping stored positions with each neighbour passed
    override fun canItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition == toPosition) return false
        // An event cannot be dropped onto the slot of a completed event; a zero-length move also
        // reports false.
        if (events!![toPosition].isEventCompleted) return false

        if (fromPosition < toPosition) {
            // From 1 to 3: at i=1 the dragged event's position rises by 1, its neighbour's falls
            // by 1, and they swap; i=2 repeats, so the event lands at index 3 with its position
            // raised by 2.
            for (i in fromPosition until toPosition) {
                events!![i].setPosition(events!![i].getPosition() + 1)
                events!![i + 1].setPosition(events!![i + 1].getPosition() - 1)
                Collections.swap(events!!, i, i + 1)
            }
        } else if (fromPosition >= toPosition + 1) {
            for (i in fromPosition downTo toPosition + 1) {
                events!![i].setPosition(events!![i].getPosition() - 1)
                events!![i - 1].setPosition(events!![i - 1].getPosition() + 1)
                Collections.swap(events!!, i, i - 1)
            }
        }

        // One move notification covers the whole range because the list already holds the final
        // order.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onEventCompletionToggled(event: Event) {
        val eventStatus = event.status
        // Status is read before and after flipping the flag, so the listener receives both old and
        // new values.
        event.isEventCompleted = !event.isEventCompleted

        onEventStatusChanged(event, eventStatus, event.status)
    }

    override fun onEventDeleteRequested(event: Event) {
        // The row leaves the list before ViewHelper deletes the stored event.
        removeEvent(event)
        ViewHelper.deleteEvent(activity, event)
    }

    override fun onEventViewClicked(event: Event, view: View) {
        val i = Intent(activity, EditEventActivity::class.java)
        i.putExtra("entity", event)
        activity.startActivity(i)
        activity.overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
    }

    override fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus) {
        event.setModified(true)

        HelperFactory.getHelper().updateEvent(event)

        // Saving comes before the reload so the fragment loads the updated event.
        fragmentHost.loadData()

        if (event.isEventCompleted) {
            showShareIfNeeded()
        }
    }

    override fun onEventDateChanged(event: Event, date: Date) {}

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val entry = getItem(position)
        holder.bind(entry)
        // The tag holds the bound event, so code given only the view can recover it.
        holder.itemView.tag = getItem(position)
    }
}
