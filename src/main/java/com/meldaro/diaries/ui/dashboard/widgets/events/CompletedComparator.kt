/*
 * Orders items by the completed field of Event, casting each one, so a non-Event item throws
 * ClassCastException.
 */
package com.meldaro.diaries.ui.dashboard.widgets.events

import com.meldaro.diaries.entities.event.Event

class CompletedComparator<T> : Comparator<T> {
  override fun compare(o1: T, o2: T): Int = compareValues((o1 as Event).completed, (o2 as Event).completed)
}
