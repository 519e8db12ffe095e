/*
 * Sorts event statuses into the four sections of the events widget. Each section carries the
 * string resource used as its title.
 */
package com.meldaro.diaries.ui.dashboard.widgets.events.type

import androidx.annotation.StringRes
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.enums.EventStatus

enum class EventsGroup(@StringRes val titleResId: Int) {
    Upcoming(R.string.widget_title_upcoming_events),
    Missed(R.string.widget_title_missed_events),
    Tasks(R.string.widget_title_tasks),
    Completed(R.string.widget_title_completed_events);

    companion object EventsGroupMapper {

        /**
         * Scheduled and Deferred both count as Upcoming. Every status not listed here falls to
         * Completed through else.
         */
        fun fromStatus(eventStatus: EventStatus): EventsGroup {
            return when (eventStatus) {
                EventStatus.Scheduled,
                EventStatus.Deferred -> EventsGroup.Upcoming
                EventStatus.Missed -> EventsGroup.Missed
                EventStatus.WithoutDate -> EventsGroup.Tasks
                else -> EventsGroup.Completed
            }
        }

    }
}
