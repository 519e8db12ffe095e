/*
 * Binds one Reminder into a row. Each bind sets the three texts and replaces all four click
 * listeners, so a recycled row always acts on the item bound last. The period text comes from
 * ReminderPeriodFormatter using the period, repeat and start date, and the start text comes from
 * DateHelper.
 */
package com.meldaro.diaries.recycler.holders

import android.view.View
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.ReminderListener
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.holders.EntityBinder
import com.meldaro.diaries.reminders.schedule.ReminderPeriodFormatter
import com.meldaro.diaries.util.DateHelper

/**
 * A reminder row (item_reminder): title, period and start. A tap opens the reminder; the actions
 * finish it (onReminderFinishRequested), delete it (onReminderDeleteRequested) and open its history
 * (onReminderHistoryRequested).
 */
class ReminderViewHolder(view: View, private val listener: ReminderListener) : EntityBinder<Reminder>(view) {

    override fun bind(item: Reminder) {
        val context = itemView.context
        itemView.findViewById<TextView>(R.id.reminder_text).text = item.getTitle()
        // startDate must be non-null here; a reminder without one throws NullPointerException
        // during bind.
        itemView.findViewById<TextView>(R.id.reminder_period).text = ReminderPeriodFormatter.getPeriodTitle(
                context, item.reminderPeriod, item.reminderRepeat, item.startDate!!)
        itemView.findViewById<TextView>(R.id.reminder_start).text = DateHelper.formatDateTimeFlags(context, item.startDate!!)
        // The tapped view is passed along with the item, unlike the three action callbacks.
        itemView.setOnClickListener { listener.onReminderViewClicked(item, it) }
        itemView.findViewById<View>(R.id.reminder_finish).setOnClickListener { listener.onReminderFinishRequested(item) }
        itemView.findViewById<View>(R.id.reminder_delete).setOnClickListener { listener.onReminderDeleteRequested(item) }
        itemView.findViewById<View>(R.id.reminder_history).setOnClickListener { listener.onReminderHistoryRequested(item) }
    }
}
