/*
 * Lists profiles for drag reordering and editing. During a drag, canItemMove walks the dragged
 * profile through its neighbours in items and keeps each profile's position field in step. When
 * the move is reported through onItemMoved, every profile in the affected range is written to the
 * database. If the host is MainActivity, it is then asked to refresh its profiles. Drag handles
 * start drags through the optional dragStarter and are hidden without one. openProfileEditor sends
 * the profile to the edit screen with request code 101, so the result returns to the hosting
 * activity.
 */
package com.meldaro.diaries.adapters

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.MotionEventCompat
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.callbacks.entry.EntryMarker
import com.meldaro.diaries.recycler.holders.ProfileViewHolder
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class ProfileReorderAdapter (
    private val activity: Activity,
    private val layoutId: Int,
    profiles: MutableList<Profile> = mutableListOf(),
    private val dragStarter: TasksListFragment.DragStartListener? = null
) : EntityListAdapter<Profile>(profiles), EntryMarker, Callback<Profile>, TasksListFragment.ItemMoveListener {
    /**
     * onCreateViewHolder hands each new holder the value held at that moment, so set this before
     * holders are created; later changes do not reach existing holders.
     */
    var clickListener: Callback.Consumer<Profile>? = null

    fun setOnItemClickListener(listener: Callback.Consumer<Profile>?) { clickListener = listener }

    /**
     * Ordering the bounds makes moves in either direction persist the same slice. For example, a
     * move from 4 to 1 saves items 1 through 4 inclusive, whose positions canItemMove already
     * changed.
     */
    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        val start = min(fromPosition, toPosition)
        val end = max(fromPosition, toPosition)

        for (profile in items.subList(start, end + 1)) {
            HelperFactory.getHelper().update(profile, Profile::class)
        }

        (activity as? MainActivity)?.refreshProfiles()
    }

    fun openProfileEditor(profile: Profile) {
        val intent = Intent(activity, EditProfileActivity::class.java)
        intent.putExtra("entity", profile)
        activity.startActivityForResult(intent, 101)
    }

    /**
     * A same-position move returns false and notifies nothing.
     */
    override fun canItemMove(fromPosition: Int, toPosition: Int): Boolean {
        if (fromPosition == toPosition) {
            return false
        }

        // Swap neighbours one step at a time, keeping their stored positions in sync
        if (fromPosition < toPosition) {
            // Example, moving 0 to 2: step 0 swaps items 0 and 1, raising the dragged profile's
            // position by one and lowering its neighbour's; step 1 does the same with 1 and 2.
            // Net, the dragged profile gains 2 and each profile it passed loses 1.
            for (i in fromPosition until toPosition) {
                items[i].position = items[i].position + 1
                items[i + 1].position = items[i + 1].position - 1

                Collections.swap(items, i, i + 1)
            }
        } else {
            // Mirror of the loop above: the dragged profile loses one position per step, and each
            // neighbour it passes gains one.
            for (i in fromPosition downTo toPosition + 1) {
                items[i].position = items[i].position - 1
                items[i - 1].position = items[i - 1].position + 1

                Collections.swap(items, i, i - 1)
            }
        }

        // One notification covers the whole move, matching the net effect of the swaps.
        notifyItemMoved(fromPosition, toPosition)

        return true
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        val holder = ProfileViewHolder(itemView, clickListener)
        val dragIcon = holder.dragHandle()
        if (dragIcon != null) {
            if (dragStarter != null) {
                dragIcon.visibility = View.VISIBLE
                // Returning false leaves the touch unconsumed; the drag is requested on
                // ACTION_DOWN only.
                dragIcon.setOnTouchListener { _, event ->
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        dragStarter.onStartDrag(holder)
                    }
                    false
                }
            } else {
                dragIcon.visibility = View.GONE
            }
        }
        return holder
    }
}
