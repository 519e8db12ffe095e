/*
 * Orders events by schedule and asserts both schedules are non-null, throwing NullPointerException
 * on either.
 */
package com.meldaro.diaries.ui.dashboard.widgets.events

import com.meldaro.diaries.entities.event.Event

internal object ScheduleSortComparator: Comparator<Event> {
    override fun compare(o1: Event, o2: Event): Int = o1.schedule!!.compareTo(o2.schedule!!)
}
