/*
 * Gathers a reminder's events for a window by combining generated occurrences with stored ones.
 * getEvents sets the window start either on the repeat grid from the reminder's start date or,
 * when checkTime is set, at the given fromDate, and then sets the window end. Stored events are
 * loaded once and shared by four steps, run in this order: template generation, the stored-event
 * filter, the deferred pass and time-checked generation. All four append to one list, which is
 * then sorted or cut by limit.
 */
package com.meldaro.diaries.reminder.events

import com.meldaro.diaries.core.reminder.events.generation.repeat.RepeatEventFactory
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

object RepeatedEventsSource {

    private fun getDefaultRepeatStep(): Int {
        return 1
    }

    /**
     * Without useRepeatStep every period is one unit. With it, each period is remindEvery units,
     * so a value of 2 gives every other period.
     */
    private fun getRepeatStep(reminder: Reminder, useRepeatStep: Boolean): Int {
        if (!useRepeatStep) {
            return getDefaultRepeatStep()
        }
        return reminder.reminderRepeat!!.remindEvery
    }

    fun getEvents(
        reminder: Reminder,
        fromDate: Date?,
        toDate: Date?,
        limit: Int,
        useRepeatStep: Boolean,
        createFromTemplate: Boolean,
        takeFromDb: Boolean,
        deferred: Boolean,
        checkTime: Boolean,
        includeSchedulePeriodLower: Boolean,
        includeSchedulePeriodHigher: Boolean,
        additionalPeriods: Int
    ): List<Event> {
        val events: ArrayList<Event> = ArrayList()
        var result: List<Event> = events
        val startDate: Date = reminder.startDate!!
        val periodDateParameter = reminder.periodDateParameter()
        val repeatStep = getRepeatStep(reminder, useRepeatStep)
        val fromCalendar: Calendar = Calendar.getInstance()
        if (!checkTime) {
            if (fromDate != null) {
                // If the period is days with a step of 3, a start on the 1st and a fromDate on the
                // 8th step through 1, 4, 7 and 10. The window therefore starts on the 10th, never
                // before fromDate's day.
                fromCalendar.time = startDate
                DateHelper.startOfDay(fromCalendar)
                val fromDateCalendar: Calendar = Calendar.getInstance()
                fromDateCalendar.time = fromDate
                DateHelper.startOfDay(fromDateCalendar)
                val fromDateStart: Date = fromDateCalendar.time
                if (!DateHelper.isSameDay(fromDateStart, fromCalendar.time)) {
                    // Step forward by whole repeat periods until the requested day is reached
                    while (fromCalendar.time.before(fromDateStart)) {
                        fromCalendar.add(periodDateParameter, repeatStep)
                    }
                }
            } else {
                fromCalendar.time = startDate
                DateHelper.startOfDay(fromCalendar)
            }
        } else {
            // When checkTime is set, fromDate must be non-null, and the window starts at that time
            // rather than on the repeat grid.
            fromCalendar.time = fromDate!!
            DateHelper.clearSecondMillis(fromCalendar)
        }
        val toCalendar: Calendar = Calendar.getInstance()
        if (toDate != null) {
            toCalendar.time = toDate
            DateHelper.clearSecondMillis(toCalendar)
        } else {
            // With no toDate, the window ends at the end of the start day.
            toCalendar.time = fromCalendar.time
            DateHelper.endOfDay(toCalendar)
        }
        if (additionalPeriods != 0) {
            // additionalPeriods widens the end by whole repeat steps, and a negative count pulls
            // the end back.
            toCalendar.add(periodDateParameter, repeatStep * additionalPeriods)
        }
        val fromTime: Date = fromCalendar.time
        var toTime: Date = toCalendar.time
        val existingReminderEvents: List<Event> =
            EventScheduler.loadEventsForReminder(reminder.id, fromCalendar.time)
        if (createFromTemplate) {
            events.addAll(
                RepeatEventFactory.createRepeatedEvents(
                    reminder,
                    fromTime,
                    toTime,
                    existingReminderEvents,
                    limit,
                    useRepeatStep,
                    periodDateParameter,
                    repeatStep,
                    true
                )
            )
            // The end shrinks to the last generated event's effective date, so the stored-event
            // filter and the time-checked generation below use the shortened end.
            if (events.isNotEmpty()) {
                toTime =
                    EventScheduler.getEffectiveDate(events[events.size - 1])
            }
        }
        if (takeFromDb) {
            for (event in existingReminderEvents) {
                val effectiveDate: Date = EventScheduler.getEffectiveDate(event)
                val afterFrom =
                    EventScheduler.isOnOrAfter(effectiveDate, fromTime) || includeSchedulePeriodLower
                val beforeTo =
                    EventScheduler.isOnOrBefore(effectiveDate, toTime) || includeSchedulePeriodHigher
                // Deleted and Deferred events never pass here; Deferred ones enter only through
                // deferred, with no date check.
                if (afterFrom && beforeTo && event.status != EventStatus.Deleted && event.status != EventStatus.Deferred) {
                    events.add(event)
                }
            }
        }
        if (deferred) {
            for (event in existingReminderEvents) {
                if (event.status == EventStatus.Deferred) {
                    events.add(event)
                }
            }
        }
        if (checkTime) {
            events.addAll(
                RepeatEventFactory.createRepeatedEvents(
                    reminder,
                    fromTime,
                    toTime,
                    existingReminderEvents,
                    limit,
                    useRepeatStep,
                    periodDateParameter,
                    repeatStep,
                    false
                )
            )
        }
        // A single event is returned as is. Limit -1 sorts the full list in place and returns it,
        // and any other limit keeps the earliest events, up to that count.
        if (events.size != 1) {
            if (limit == 1) {
                result = EventScheduler.takeEarliest(events, limit)
            } else if (limit == -1) {
                EventScheduler.sortEvents(events)
            } else {
                result = EventScheduler.takeEarliest(
                    events, Math.min(events.size, limit))
            }
        }
        return result
    }
}
