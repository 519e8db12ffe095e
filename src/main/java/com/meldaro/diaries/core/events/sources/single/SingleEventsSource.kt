/*
 * Builds a one-off reminder's events in two passes and returns them sorted, or cut to the earliest
 * limit. The first pass makes slots from the start day and the event times. The second adds the
 * stored events. Both passes read the same stored list, so a slot already stored is never
 * generated again.
 */
package com.meldaro.diaries.core.events.sources.single

import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.reminders.schedule.EventScheduler
import java.util.Calendar
import java.util.Date

/**
 * Events of a one-off reminder: one occurrence per event time on the start day, with the same
 * flags as RepeatedEventsSource. A null bound is open.
 */
object SingleEventsSource {

    fun getEvents(reminder: Reminder, from: Date?, to: Date?, limit: Int, upcoming: Boolean, history: Boolean,
                  deferred: Boolean, missed: Boolean, beforeStart: Boolean, afterStart: Boolean): List<Event> {
        // Date(0) as the lower bound loads every stored event of the reminder.
        val existing = EventScheduler.loadEventsForReminder(reminder.id, Date(0))
        val events = ArrayList<Event>()
        if (upcoming || missed) {
            // One calendar is reused for every slot, but each day.time is a new Date, so the
            // mapped dates stay distinct. For example, a start of 10 March with times 08:30 and
            // 20:00 gives those two slots on 10 March. Without event times, the start date itself
            // is the only slot.
            val day = Calendar.getInstance()
            day.time = reminder.startDate!!
            val dates = reminder.eventTimes.map {
                day.set(Calendar.HOUR_OF_DAY, it.time!!.hours)
                day.set(Calendar.MINUTE, it.time!!.minutes)
                day.time
            }.ifEmpty { listOf(reminder.startDate!!) }
            // A stored event with the same original time replaces the generated one.
            for (date in dates) {
                if (!EventScheduler.hasOriginalTime(date, existing)
                        && (from == null || EventScheduler.isOnOrAfter(date, from))
                        && (to == null || EventScheduler.isOnOrBefore(date, to))) {
                    events.add(EventScheduler.createEvent(reminder, date))
                }
            }
        }
        for (event in existing) {
            // Deferred events skip the date window and are kept only when deferred is asked for.
            if (event.status == EventStatus.Deferred) {
                if (deferred) events.add(event)
            } else if (history && event.status != EventStatus.Deleted) {
                val date = EventScheduler.getEffectiveDate(event)
                // beforeStart and afterStart each lift one bound of the window for stored history.
                if ((beforeStart || from == null || EventScheduler.isOnOrAfter(date, from))
                        && (afterStart || to == null || EventScheduler.isOnOrBefore(date, to))) {
                    events.add(event)
                }
            }
        }
        // A limit of -1 means no limit.
        return if (limit == -1) EventScheduler.sortEvents(events) else EventScheduler.takeEarliest(events, limit)
    }
}
