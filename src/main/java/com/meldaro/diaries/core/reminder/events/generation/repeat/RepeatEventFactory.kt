package com.meldaro.diaries.core.reminder.events.generation.repeat

import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

/**
 * Makes the occurrences of a repeating reminder between from and to. Custom (Other) periods go
 * through RepeatGenerator; the plain periods step periodField by step from the start date.
 */
object RepeatEventFactory {

    fun createRepeatedEvents(reminder: Reminder, from: Date, to: Date, existing: List<Event>, limit: Int,
                             useRepeatStep: Boolean, periodField: Int, step: Int, periodic: Boolean): List<Event> {
        // Generation starts at the last period start on or before from's day, so occurrences
        // later in that period (other weekdays, a later day of the month) are not skipped.
        val start = Calendar.getInstance()
        start.time = reminder.startDate!!
        DateHelper.startOfDay(start)
        val fromDay = DateHelper.calendarOf(from)
        DateHelper.startOfDay(fromDay)
        var periods = 0
        while (true) {
            val next = start.clone() as Calendar
            next.add(periodField, (periods + 1) * step)
            if (next.after(fromDay)) break
            periods++
        }
        val calendar = start.clone() as Calendar
        calendar.add(periodField, periods * step)
        if (useRepeatStep) {
            return RepeatGenerator.generateEvents(reminder, calendar, from, to, limit, existing, periodField, step, periodic)
        }

        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = to
        val period = reminder.reminderPeriod
        // Each occurrence is counted from the start date, so a month or year start on the 31st
        // or 29 February does not drift after a shorter month.
        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            val weekend = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
            if ((period != ReminderPeriod.EveryWeekday || !weekend) && (period != ReminderPeriod.EveryWeekend || weekend)) {
                for (time in reminder.eventTimes) {
                    calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                    calendar.set(Calendar.MINUTE, time.time!!.minutes)
                    addEvent(reminder, from, calendar, existing, events, periodic, toCal, periodField, step)
                }
            }
            periods++
            calendar.time = start.time
            calendar.add(periodField, periods * step)
        }
        return events
    }

    /**
     * Adds the occurrence at cal when it lies in fromDate..toCal. A stored event with the same
     * original time stands for it instead; in a periodic window toCal then moves one period on,
     * so the window still holds as many occurrences.
     */
    fun addEvent(reminder: Reminder, fromDate: Date, cal: Calendar, existing: List<Event>, out: MutableList<Event>,
                 periodic: Boolean, toCal: Calendar, period: Int, step: Int) {
        val date = cal.time
        if (date.before(fromDate) || date.after(toCal.time)) return
        if (EventScheduler.hasOriginalTime(date, existing)) {
            if (periodic) toCal.add(period, step)
            return
        }
        out.add(EventScheduler.createEvent(reminder, date))
    }
}
