/*
 * Supplies the events of a single reminder to the history list, page by page. One-time reminders
 * return all their events in one call. Repeating reminders return at most the 30 earliest events
 * per call. The inherited calendar acts as a cursor: it starts at the reminder's start date and is
 * moved to the day after the last returned event. For count-limited custom repeats, each pending
 * event returned raises the reminder's virtual event counter.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date
import kotlin.math.min

class ReminderEventProvider (
    context: Context,
    reminderId: Long,
    refreshable: Refreshable
) : HistoryAdapter(context, refreshable) {
    /**
     * Loaded once at construction; the !! throws if no reminder has this id.
     */
    private var reminder: Reminder =
        HelperFactory.getHelper().get(Reminder::class, reminderId)!!

    /**
     * Always false, since every event comes from this one reminder.
     */
    override val hasMultipleProfiles: Boolean
        get() = false

    override fun loadEvents(): List<Event> {
        val reminderPeriod = reminder.reminderPeriod
        if (reminderPeriod == ReminderPeriod.Once) {
            // One-time reminders skip paging, and the calendar cursor is left untouched.
            return reminder.events(
                null,
                null,
                -1,
                true,
                true,
                true,
                afterStart = true,
                beforeStart = true
            )
        }
        val eventsResult = mutableListOf<Event>()
        // The first page starts at the reminder's start date; later pages continue from the stored calendar
        val firstPage: Boolean
        if (calendar == null) {
            calendar = Calendar.getInstance()
            calendar!!.time = reminder.startDate!!
            DateHelper.startOfDay(calendar!!)
            firstPage = true
        } else {
            firstPage = false
        }
        // After the block above the cursor is set, so dateFilter is the page's starting time.
        val dateFilter: Date? = if (calendar == null) null else calendar!!.time
        val dateTo = Calendar.getInstance()
        DateHelper.endOfDay(dateTo)

        // dateTo is overwritten with the cursor time, replacing the end-of-day value set just
        // above.
        if (calendar != null) {
            dateTo.time = calendar!!.time
        }
        // Default offset is 30; custom repeats scale it by their step, so remindEvery 3 gives 90.
        // exact becomes true only when a date-ended repeat ends before dateTo.
        var dateInterval = 30
        var exact = false
        if (reminder.reminderPeriod == ReminderPeriod.Other) {
            if (reminder.reminderRepeat == null) {
                // The repeat is fetched once and cached on the reminder for later pages.
                reminder.reminderRepeat = HelperFactory.getHelper().getPeriodRepeatForReminder(reminder.id)
            }
            dateInterval = reminder.reminderRepeat!!.remindEvery * 30
            if (reminder.reminderRepeat!!.repeatEnd == RepeatEnd.Date) {
                exact = reminder.reminderRepeat!!.endDate!!.before(dateTo.time)
            }
        }

        // Upcoming and deferred events are requested only for active reminders; history is always
        // requested.
        val isActive = reminder.status == ReminderStatus.Active
        eventsResult.addAll(
            reminder.events(
                dateFilter,
                dateTo.time,
                upcoming = isActive,
                deferred = isActive,
                history = true,
                filterWithDate = false,
                afterStart = firstPage,
                beforeStart = exact,
                toOffset = dateInterval
            )
        )
        // An empty result returns before the cursor moves, so the next call searches the same
        // window again.
        if (eventsResult.isEmpty()) {
            return emptyList()
        }

        // Caps the page at 30; for example, 45 candidates yield 30, while 12 yield all 12.
        val events = EventScheduler.takeEarliest(
            eventsResult,
            min(eventsResult.size, 30)
        )

        // Scheduled and deferred events under an AfterEventCount repeat add to virtualEventsCount,
        // once per event returned.
        for (event in events) {
            if (event.reminder!!.reminderPeriod == ReminderPeriod.Other &&
                event.reminder!!.reminderRepeat?.repeatEnd == RepeatEnd.AfterEventCount &&
                (event.status == EventStatus.Scheduled || event.status == EventStatus.Deferred)
            ) {
                event.reminder!!.virtualEventsCount += 1
            }
        }

        if (calendar == null) {
            calendar = Calendar.getInstance()
        }
        // The next page starts one day after the last element of this page; for example, a last
        // event on the 10th moves the cursor to the 11th.
        calendar!!.time = events[events.size - 1].schedule!!
        calendar!!.add(Calendar.DAY_OF_WEEK, 1)

        return events
    }

    override fun matchesFilter(event: Event): Boolean {
        return true
    }
}
