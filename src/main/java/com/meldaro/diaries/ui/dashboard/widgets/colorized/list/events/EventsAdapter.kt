/*
 * Shows a list of Event rows in a RecyclerView. setEvents replaces the whole backing list and
 * redraws it, and each row is inflated from item_event and bound to an EventViewHolder that
 * reports to the given EventListener.
 */
package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.events

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.holders.EventViewHolder
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.preferences.AppPreferences

class EventsAdapter(private val eventListener: EventListener)
    : RecyclerView.Adapter<EventViewHolder>() {

    /**
     * Owned by the adapter: setEvents copies the caller's elements in, so later changes to the
     * passed list stay hidden until setEvents runs again.
     */
    private val events = ArrayList<Event>()

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.bind(events[position])
    }

    fun setEvents(data: List<Event>) {
        events.clear()
        events.addAll(data)
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_event, parent, false)
        // A profile id of -1 is the value treated as all profiles. It is read once per created
        // holder.
        val isAllProfiles = AppPreferences.getCurrentProfileId(parent.context) == -1L
        return EventViewHolder(view, eventListener, true, isAllProfiles, true)
    }

}
