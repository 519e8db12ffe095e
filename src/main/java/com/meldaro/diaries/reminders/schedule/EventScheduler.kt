/*
 * Turns reminders into dated events, and orders, filters and records those events. Events are
 * built from a reminder's fields and loaded per reminder through the shared database helper. They
 * are sorted by an effective date: the completion time for completed events and the scheduled time
 * otherwise. saveMissedEvents walks the active reminders and stores their missed events; for
 * custom repeats that end after a number of events, it also advances and saves the repeat's
 * counter. The remaining helpers compare Date values to the millisecond for range and limit
 * checks.
 */
package com.meldaro.diaries.reminders.schedule

import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import java.util.Calendar
import java.util.Date
import kotlin.math.min

object EventScheduler {
    val instance: EventScheduler
        get() = this

    /**
     * Sorts ascending by getEffectiveDate, so a completed event is placed by when it was done
     * rather than when it was due.
     */
    private class EventTimeComparator : Comparator<Event> {
        override fun compare(o1: Event, o2: Event): Int {
            val time1 = getEffectiveDate(o1)
            return time1.compareTo(getEffectiveDate(o2))
        }

        companion object {
            val instance: EventTimeComparator = EventTimeComparator()
        }
    }

    fun createEvent(reminder: Reminder, date: Date?): Event {
        return Event(reminder.category, reminder, reminder.profile,
                EventStatus.Scheduled,
                reminder.text, date, null, reminder.startDate, date, false,
                0, reminder.comment, false)
    }

    fun loadEventsForReminder(reminderId: Long, loadDate: Date): List<Event> {
        return HelperFactory.helper.getEventsForReminder(reminderId, loadDate)
    }

    fun sortEvents(events: MutableList<Event>): List<Event> {
        events.sortWith(EventTimeComparator.instance)
        return events
    }

    /**
     * Sorts the caller's list in place. The result is a subList view backed by that list, and max
     * is clamped to the size, so asking for 5 of 3 events returns all 3.
     */
    fun takeEarliest(events: MutableList<Event>, max: Int): List<Event> {
        sortEvents(events)
        return events.subList(0, min(events.size, max))
    }

    fun getEffectiveDate(evt: Event): Date {
        // Throws if the date field matching the status is null.
        return if (evt.status === EventStatus.Completed) evt.completed!! else evt.schedule!!
    }

    fun saveMissedEvents() {
        val reminders: List<Reminder> = HelperFactory.helper.getActiveReminders()
        for (reminder in reminders) {
            // The custom repeat is loaded from the database before missedEvents() is called on the
            // reminder.
            if (reminder.reminderPeriod === ReminderPeriod.Other) {
                reminder.reminderRepeat = HelperFactory.helper.getPeriodRepeatForReminder(reminder.id)
            }
            val events = reminder.missedEvents()
            if (reminder.reminderPeriod === ReminderPeriod.Other){
                // For count-limited repeats, each missed event raises eventsCounter by one before
                // it is saved, and the repeat is persisted once afterwards. The continue skips the
                // general loop below, so each event is saved exactly once.
                if(reminder.reminderRepeat!!.repeatEnd === RepeatEnd.AfterEventCount){
                    for (event in events){
                        reminder.reminderRepeat!!.eventsCounter++
                        event.saveAsMissed()
                    }
                    HelperFactory.helper.createOrUpdate(reminder.reminderRepeat!!, ReminderRepeat::class)
                    continue
                }
            }
            for (event in events) {
               event.saveAsMissed()
            }
        }
    }

    fun isBeforeLimit(iter: Date, eventsEnd: Date, eventsLimit: Int, counter: Int): Boolean {
        // -1 means there is no limit on the number of events
        if (eventsLimit != -1) {
            // With eventsLimit 3, a counter of 3 returns false whatever the date, while a counter
            // of 2 falls through to the date check.
            if (eventsLimit > counter){
                return iter.before(eventsEnd)
            }
        } else {
            return iter.before(eventsEnd)
        }
        return false
    }
    
    /**
     * Both ends are inclusive, because Date equality compares millisecond values.
     */
    fun isInRange(iter : Date, start : Date, end : Date): Boolean {
        return isOnOrAfter(iter, start) && isOnOrBefore(iter, end)
    }

    fun isOnOrAfter(date1 : Date, date2: Date): Boolean {
        return date1.after(date2) ||  date1 == date2
    }

    fun isOnOrBefore(date1: Date, date2: Date): Boolean {
        return date1.before(date2) ||  date1 == date2
    }

    fun containsOriginalTime(iter: Date?, appliedDates: List<Event>): Boolean {
        appliedDates.forEach { event ->
            run {
                val c = Calendar.getInstance()
                c.time = event.originalTime !!
                if (c.time == iter) {
                    return true
                }
            }
        }

        return false
    }

    fun hasOriginalTime(iter: Date?, appliedDates: List<Event>): Boolean {
        for (event in appliedDates) {
            val c = Calendar.getInstance()
            c.time = event.originalTime !!
            if (c.time == iter) {
                return true
            }
        }
        return false
    }
}
