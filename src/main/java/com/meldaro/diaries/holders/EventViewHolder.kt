/*
 * Keeps the last bound event in a field, so the listeners set once in init always act on the event
 * the row shows now. bind picks the shown date: the completion time for a completed event,
 * otherwise the schedule. That date decides whether the row offers the time picker or the delete
 * button. A picked time goes to the listener through onTimeSelected. setCompleted locks the tick
 * until the next bind enables it again.
 */
package com.meldaro.diaries.holders

import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.reminder.dialog.TimePickerHelper
import com.meldaro.diaries.util.DateHelper
import java.util.Date

/**
 * An event row (item_event). A tap opens the event, the tick toggles completion (onEventCompletionToggled),
 * and the time opens a picker that defers the event or, with its Delete button, deletes it
 * (onEventDeleteRequested); a row without a time has a delete button instead. The flags show the
 * missed/deferred status, the profile and the date.
 */
open class EventViewHolder(view: View, private val listener: EventListener,
                           private val showStatus: Boolean = true, private val showProfile: Boolean = false,
                           private val showDate: Boolean = false)
    : EntityBinder<Event>(view), TimePickerHelper.TimeSelectListener {

    private val checkBox = view.findViewById<CheckBox>(R.id.event_checkbox)
    private val timeView = view.findViewById<TextView>(R.id.event_time)
    private val deleteView = view.findViewById<View>(R.id.event_delete)
    private var event: Event? = null

    init {
        // The base row hides the drag handle. EventDragHolder shows it again in its own init,
        // which runs after this one.
        view.findViewById<View>(R.id.event_drag).visibility = View.GONE
        view.setOnClickListener { v -> event?.let { listener.onEventViewClicked(it, v) } }
        checkBox.setOnClickListener { event?.let { listener.onEventCompletionToggled(it) } }
        deleteView.setOnClickListener { event?.let { listener.onEventDeleteRequested(it) } }
        timeView.setOnClickListener {
            val e = event ?: return@setOnClickListener
            // dateOf is non-null here because the time view is only visible when the bound event
            // has a date. The extra listener is the picker's Delete action.
            TimePickerHelper(this).show(it.context, dateOf(e)!!, true,
                    DialogInterface.OnClickListener { _, _ -> listener.onEventDeleteRequested(e) })
        }
    }

    private fun dateOf(e: Event): Date? = if (e.isEventCompleted) e.completed else e.schedule

    override fun bind(item: Event) {
        event = item
        itemView.findViewById<TextView>(R.id.event_text).text = item.text
        val date = dateOf(item)
        timeView.visibility = if (date == null) View.GONE else View.VISIBLE
        deleteView.visibility = if (date == null) View.VISIBLE else View.GONE
        timeView.text = when {
            date == null -> ""
            showDate -> DateHelper.formatDateTimeFlags(itemView.context, date)
            else -> DateHelper.formatTimeNoMidnight(itemView.context, date)
        }
        // Category and, with showProfile, the profile name, joined by " | ". For example "Work |
        // Home", or just "Work" when the profile is missing. An empty result hides the view.
        val details = listOfNotNull(item.category?.name, if (showProfile) item.profile?.name else null).joinToString(" | ")
        itemView.findViewById<TextView>(R.id.event_category).apply {
            text = details
            visibility = if (details.isEmpty()) View.GONE else View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.event_status).apply {
            // Reset first because rows are recycled: a row that showed a status for an earlier
            // event must hide it for this one.
            visibility = View.GONE
            if (showStatus && (item.status == EventStatus.Missed || item.status == EventStatus.Deferred)) {
                setText(if (item.status == EventStatus.Missed) R.string.event_status_missed else R.string.event_status_deferred)
                visibility = View.VISIBLE
            }
        }
        // Undoes a setCompleted lock left from an earlier bind of this recycled row.
        checkBox.isEnabled = true
        checkBox.isChecked = item.isEventCompleted
    }

    /**
     * Shows the completion state without letting the row change it.
     */
    fun setCompleted(completed: Boolean) {
        checkBox.isChecked = completed
        checkBox.isEnabled = false
    }

    override fun onTimeSelected(date: Date) {
        event?.let { listener.onEventDateChanged(it, date) }
    }
}
