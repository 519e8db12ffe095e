/*
 * Expands a repeating reminder into concrete events over a time window. generateEvents first
 * narrows the window end and the count using the reminder's end rule, then picks one generator by
 * period and month type. Each generator moves the caller's startCalendar forward in place by
 * repeatPeriod and repeatStep and sets the day and each of the reminder's event times on it. It
 * passes every candidate to RepeatEventFactory.addEvent, which decides whether the candidate joins
 * the list. Each loop runs while EventScheduler.isBeforeLimit accepts the calendar time, the
 * window end, the limit and the count so far, and that check runs once per period, not once per
 * event.
 */
package com.meldaro.diaries.core.reminder.events.generation.repeat

import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.reminders.schedule.ReminderPeriodFormatter
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

object RepeatGenerator {

    /**
     * Returns an empty list when the end rule leaves nothing to produce. Otherwise it returns the
     * chosen generator's list, cut to the remaining count when the end rule is an event count.
     */
    fun generateEvents(
        reminder: Reminder,
        startCalendar: Calendar,
        fromDate: Date,
        toDate: Date,
        limit: Int,
        originalEvents: List<Event>,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        var effectiveToDate: Date = toDate
        val reminderRepeat = reminder.reminderRepeat!!
        var effectivePeriodic = periodic

        // For a reminder with an end date, a window reaching the end date is cut to the end of
        // that day.
        if (reminderRepeat.repeatEnd === RepeatEnd.Date) {
            val endDate = reminderRepeat.endDate!!
            if (!toDate.before(endDate)) {
                // Using endOfDayOf keeps occurrences later on the end day itself in the window. A
                // window ending before the end date is left unchanged.
                effectiveToDate = DateHelper.endOfDayOf(reminderRepeat.endDate!!).time
            }
        }

        var effectiveLimit = limit
        var limitedByCount = false
        if (reminderRepeat.repeatEnd === RepeatEnd.Date) {
            // If the start is already past the end, which may have been cut above, every
            // occurrence lies beyond the end date.
            if (startCalendar.time.after(effectiveToDate)) {
                return emptyList()
            }
            // Reminders with an end date never generate periodic events, so the flag is cleared
            // once the window check passes.
            effectivePeriodic = false
        } else if (reminderRepeat.repeatEnd === RepeatEnd.AfterEventCount) {
            val deferredEventsCount: Long = HelperFactory.helper.deferredEventsForReminder(reminder.id)
            // Counted, virtual and deferred events all use up endAfterCount. With 10 allowed, 6
            // counted, 1 virtual and 1 deferred, 2 remain.
            val remainingEvents = reminderRepeat.endAfterCount - reminderRepeat.eventsCounter - reminder.virtualEventsCount - deferredEventsCount.toInt()
            if (remainingEvents <= 0) {
                return emptyList()
            }
            // A limit of -1 means no cap, so the remaining count becomes the cap. Otherwise the
            // smaller value wins: limit 5 with 2 remaining gives 2.
            effectiveLimit = if (limit == -1) remainingEvents else remainingEvents.coerceAtMost(limit)
            limitedByCount = true
        }

        val result: List<Event>
        when (reminderRepeat.reminderPeriod) {
            ReminderPeriod.EveryWeek -> {
                result = generateByDaysOfWeek(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, repeatPeriod, repeatStep, effectivePeriodic)
            }
            ReminderPeriod.EveryMonth -> {
                // The weekday and the day of month come from the reminder's start date, not from
                // startCalendar, so every month is matched against the first occurrence.
                val startDateCalendar = Calendar.getInstance()
                startDateCalendar.time = reminder.startDate!!
                val dayOfWeek = startDateCalendar.get(Calendar.DAY_OF_WEEK)
                result = when (reminderRepeat.weekInMonthType) {
                    ReminderPeriodMonthType.StartWeekOfMonth -> generateStartWeekOfMonth(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, dayOfWeek, repeatPeriod, repeatStep, effectivePeriodic)
                    ReminderPeriodMonthType.WeekOfMonth -> generateWeekOfMonth(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, dayOfWeek, repeatPeriod, repeatStep, effectivePeriodic)
                    ReminderPeriodMonthType.EndWeekOfMonth -> generateEndWeekOfMonth(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, dayOfWeek, repeatPeriod, repeatStep, effectivePeriodic)
                    ReminderPeriodMonthType.LastDayOfMonth -> generateLastDayOfMonth(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, repeatPeriod, repeatStep, effectivePeriodic)
                    else -> generateOnDayOfMonth(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, startDateCalendar.get(Calendar.DAY_OF_MONTH), repeatPeriod, repeatStep, effectivePeriodic)
                }
            }
            else -> {
                result = generateEveryPeriod(reminder, startCalendar, fromDate, effectiveToDate, originalEvents, effectiveLimit, repeatPeriod, repeatStep, effectivePeriodic)
            }
        }

        if (limitedByCount) {
            // Generators check the limit only between periods, and each period can add up to one
            // event per event time, so the list can overshoot. With 2 allowed and 3 times a day,
            // the first period can yield 3, and this cuts the list to 2.
            return result.subList(0, if (effectiveLimit == -1) result.size else effectiveLimit.coerceAtMost(result.size))
        }
        return result
    }

    /**
     * Places events on a fixed day of the month and skips any month too short to have that day.
     */
    private fun generateOnDayOfMonth(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        dayOfMonth: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            // When stepping by months with dayOfMonth 31, adding a month to the 31st clamps to the
            // shorter month's last day. A 30-day month fails this test and gets no event, and in
            // the next 31-day month the set below restores the 31st.
            if (calendar.getActualMaximum(Calendar.DAY_OF_MONTH) >= dayOfMonth) {
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                for (time in reminder.eventTimes) {
                    calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                    calendar.set(Calendar.MINUTE, time.time!!.minutes)
                    RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
                }
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }

    /**
     * Adds events at every step without adjusting the day, so each day is startCalendar's day plus
     * whole steps.
     */
    private fun generateEveryPeriod(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            for (time in reminder.eventTimes) {
                calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                calendar.set(Calendar.MINUTE, time.time!!.minutes)
                RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }

    private fun generateEndWeekOfMonth(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        weekDay: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            // Reading MONTH makes the calendar resolve the last day just set, so the weekday set
            // below moves within the last day's week.
            val month = calendar.get(Calendar.MONTH)
            // The weekday in that week can fall in the next month. If the month ends on Tuesday
            // the 30th and weekDay is Friday, the weekday lands on the next month's 2nd, and the
            // step back gives Friday the 26th.
            calendar.set(Calendar.DAY_OF_WEEK, weekDay)
            if (month != calendar.get(Calendar.MONTH)) {
                calendar.add(Calendar.WEEK_OF_MONTH, -1)
            }
            for (time in reminder.eventTimes) {
                calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                calendar.set(Calendar.MINUTE, time.time!!.minutes)
                RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }

    /**
     * Each period is one week. Every character of daysOfWeek names a weekday, converted by
     * ReminderPeriodFormatter.toCalendarDay, and each weekday gets all event times.
     */
    private fun generateByDaysOfWeek(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val reminderRepeat = reminder.reminderRepeat!!
        val daysOfWeek = reminderRepeat.daysOfWeek!!
        val dayOfWeekArray = daysOfWeek.toCharArray()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            val fromCal = Calendar.getInstance()
            fromCal.time = fromDate
            DateHelper.startOfDay(fromCal)

            for (c in dayOfWeekArray) {
                calendar.set(Calendar.DAY_OF_WEEK, ReminderPeriodFormatter.toCalendarDay(c.toString()))
                for (time in reminder.eventTimes) {
                    calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                    calendar.set(Calendar.MINUTE, time.time!!.minutes)
                    // Only times on or after the start of fromDate's day are passed on, so
                    // weekdays before fromDate in the first week are dropped.
                    if (calendar.after(fromCal) || DateHelper.isSameDay(calendar.time, fromCal.time)) {
                        RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
                    }
                }
            }
            calendar.add(repeatPeriod, repeatStep)
            // Resetting to Sunday after the step makes the next week's weekday sets, and the
            // loop's limit check, start from that week's Sunday.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        }
        return events
    }

    private fun generateLastDayOfMonth(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            // Setting the maximum each period undoes the clamp from adding months. The 31st plus a
            // month gives the 28th in a 28-day month, and the following month's maximum goes back
            // to the 31st.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
            for (time in reminder.eventTimes) {
                calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                calendar.set(Calendar.MINUTE, time.time!!.minutes)
                RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }

    private fun generateStartWeekOfMonth(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        weekDay: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            // Reading MONTH after this set resolves the first day, so the weekday set below moves
            // within the first day's week.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH))
            val month = calendar.get(Calendar.MONTH)
            calendar.set(Calendar.DAY_OF_WEEK, weekDay)
            // The weekday in the first week can fall in the previous month. If the month starts on
            // Thursday the 1st and weekDay is Monday, the weekday lands in the previous month, and
            // a week forward gives Monday the 5th.
            if (month != calendar.get(Calendar.MONTH)) {
                calendar.add(Calendar.WEEK_OF_MONTH, 1)
            }
            for (time in reminder.eventTimes) {
                calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                calendar.set(Calendar.MINUTE, time.time!!.minutes)
                RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }

    private fun generateWeekOfMonth(
        reminder: Reminder,
        calendar: Calendar,
        fromDate: Date,
        toDate: Date,
        existing: List<Event>,
        limit: Int,
        weekDay: Int,
        repeatPeriod: Int,
        repeatStep: Int,
        periodic: Boolean
    ): List<Event> {
        val events = mutableListOf<Event>()
        val toCal = Calendar.getInstance()
        toCal.time = toDate

        while (EventScheduler.isBeforeLimit(calendar.time, toCal.time, limit, events.size)) {
            var weekOfMonth = reminder.reminderRepeat!!.numberOfWeek
            // Months with fewer weeks than numberOfWeek get no event, and the calendar just steps
            // on.
            if (weekOfMonth <= calendar.getActualMaximum(Calendar.WEEK_OF_MONTH) && weekDay <= calendar.getActualMaximum(Calendar.DAY_OF_WEEK)) {
                val month = calendar.get(Calendar.MONTH)
                calendar.set(Calendar.WEEK_OF_MONTH, weekOfMonth)
                calendar.set(Calendar.DAY_OF_WEEK, weekDay)
                // Week 1's weekday can fall in the previous month. In a month starting on a
                // Wednesday, with weeks starting Sunday, week 1's Monday is the previous month's
                // 27th; adding a month and taking week 2 gives Monday the 6th.
                if (calendar.get(Calendar.MONTH) != month) {
                    calendar.add(Calendar.MONTH, 1)
                    weekOfMonth++
                }
                calendar.set(Calendar.WEEK_OF_MONTH, weekOfMonth)
                calendar.set(Calendar.DAY_OF_WEEK, weekDay)
                if (calendar.get(Calendar.DAY_OF_WEEK) == weekDay) {
                    for (time in reminder.eventTimes) {
                        calendar.set(Calendar.HOUR_OF_DAY, time.time!!.hours)
                        calendar.set(Calendar.MINUTE, time.time!!.minutes)
                        RepeatEventFactory.addEvent(reminder, fromDate, calendar, existing, events, periodic, toCal, repeatPeriod, repeatStep)
                    }
                }
            }
            calendar.add(repeatPeriod, repeatStep)
        }
        return events
    }
}
