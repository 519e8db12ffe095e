package com.meldaro.diaries.core.events.processing.loader

import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.reminders.schedule.EventScheduler
import java.util.Date

/**
 * Stored events for the history whose effective date lies in from..to (a null bound is open),
 * of the filter's profiles and categories (-2: no category).
 * Events of active reminders are left out: the history takes those from Reminder.events.
 */
object EventsLoader {

    fun loadEvents(from: Date?, to: Date?): List<Event> {
        val filter = HistoryAdapter.filter
        val activeReminderIds = HelperFactory.getHelper().getActiveReminders().map { it.id }
        return HelperFactory.getHelper().getAll(Event::class).filter {
            val date = if (it.status == EventStatus.Completed) it.completed else it.schedule
            date != null && it.status != EventStatus.Deleted
                    && (from == null || !date.before(from)) && (to == null || !date.after(to))
                    && (it.reminder == null || !activeReminderIds.contains(it.reminder!!.id))
                    && (if (it.isEventCompleted) filter.showCompleted else filter.showScheduled)
                    && (filter.profileIds.isEmpty() || filter.profileIds.contains(it.profile?.id))
                    && (filter.categories.isEmpty() || filter.categories.contains(it.category?.id?.takeIf { id -> id >= 0 } ?: -2L))
        }
    }
}
