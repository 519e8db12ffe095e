/*
 * Orders events by schedule; a null schedule on the first event throws NullPointerException.
 */
package com.meldaro.diaries.ui.dashboard.widgets.events

import com.meldaro.diaries.entities.event.Event

internal object ScheduleComparator : Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int = o1.schedule!!.compareTo(o2.schedule)
}
