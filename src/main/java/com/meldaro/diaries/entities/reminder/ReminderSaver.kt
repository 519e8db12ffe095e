/*
 * Saves an edited reminder and refreshes what depends on it. It sets the alarm, multiple-times and
 * start-date fields, logs analytics once for a new reminder, stores it and attaches its event
 * times. It deletes any event passed in. When remind is true it rebuilds the reminder's events,
 * saves missed ones and keeps the repeat counter in step. The scheduler runs at the end of every
 * call.
 */
package com.meldaro.diaries.entities.reminder

import android.content.Context
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.util.AppHelper
import java.util.Date

object ReminderSaver {

    fun save(context: Context, reminder: Reminder, showAlarm: Boolean, startDate: Date,
             remind: Boolean, task: Event?, eventTimes: List<EventTime>) {
        reminder.showAlarm = showAlarm
        // multiplyTimes is true whenever at least one explicit time is given.
        reminder.multiplyTimes = !eventTimes.isEmpty()
        reminder.startDate = startDate
        // Analytics are logged only for a reminder that has not been saved before.
        if (reminder.isNew) {
            if (remind) {
                AnalyticsTracker.trackEvent(context, "reminders", AppHelper.createArgsBundle("set", "repeatable"))
            } else {
                AnalyticsTracker.trackEvent(context, "reminders", AppHelper.createArgsBundle("unset", "repeatable"))
            }
        }
        HelperFactory.getHelper().createOrUpdate(reminder, Reminder::class)
        if (!eventTimes.isEmpty()) {
            // Times are added in ascending order, so 18:00 and 09:00 are stored as 09:00, 18:00.
            reminder.addEventTimes(eventTimes.sortedWith(Comparator<EventTime> { first, second -> compareValues(first.time, second.time) }))
        } else {
            // With no times given, the time of the reminder's first existing event time is reused,
            // so at least one must already exist.
            reminder.addEventTime(EventTime(time = reminder.eventTimes.get(0).time), true)
        }
        if (task != null) {
            HelperFactory.getHelper().delete(task, Event::class)
        }
        if (remind) {
            reminder.updateEventTimes()
            // Stored events for this reminder are deleted before missed events are worked out
            // again.
            HelperFactory.getHelper().deleteEventsForReminder(reminder)

            if (reminder.reminderPeriod == ReminderPeriod.Other) {
                if (reminder.reminderRepeat?.repeatEnd == RepeatEnd.AfterEventCount) {
                    // The counter is reset so the loop below counts missed events starting from
                    // zero.
                    reminder.reminderRepeat!!.eventsCounter = 0
                }
            }

            val events = reminder.missedEvents()
            if (reminder.reminderPeriod == ReminderPeriod.Other && reminder.reminderRepeat!!.repeatEnd == RepeatEnd.AfterEventCount) {
                for (event in events) {
                    // Each missed event adds one to the counter, so three missed events leave it
                    // at 3 before the repeat is saved.
                    reminder.reminderRepeat!!.eventsCounter = reminder.reminderRepeat!!.eventsCounter + 1
                    event.saveAsMissed()
                }
                HelperFactory.getHelper().createOrUpdate(reminder.reminderRepeat!!, ReminderRepeat::class)
            } else {
                for (event in events) {
                    event.saveAsMissed()
                }
            }
            if (reminder.reminderPeriod == ReminderPeriod.Other) {
                // The repeat is linked back to its reminder before it is saved.
                reminder.reminderRepeat!!.reminder = reminder
                HelperFactory.getHelper().createOrUpdate(reminder.reminderRepeat!!, ReminderRepeat::class)
            }
            reminder.checkIsCompleted()
        }
        ReminderScheduler().schedule(context)
    }
}
