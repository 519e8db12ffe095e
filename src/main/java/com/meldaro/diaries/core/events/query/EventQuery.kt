package com.meldaro.diaries.core.events.query

import java.util.Date

/**
 * What the history shows (HistoryAdapter.filter) and what the dashboard's upcoming list reads.
 * An empty profile or category list means every profile or category; category -2 means no
 * category. "Events" are the completed ones (showCompleted, past), "reminders" the scheduled ones
 * (showScheduled, future). A null date is an open end.
 */
class EventQuery {
    var profileIds: MutableList<Long> = ArrayList()
    val categories: MutableList<Long> = ArrayList()
    var showCompleted = true
    var showScheduled = true
    var startDate: Date? = null
    var endDate: Date? = null

    var past by this::showCompleted
    var future by this::showScheduled
    var from by this::startDate
    var to by this::endDate

    fun profileIds() = profileIds

    fun categoryIds() = categories

    fun isShowEvents() = showCompleted

    fun setShowEvents(show: Boolean) {
        showCompleted = show
    }

    fun isShowReminders() = showScheduled

    fun setShowReminders(show: Boolean) {
        showScheduled = show
    }

    fun dateFrom() = startDate

    fun dateTo() = endDate

    fun setDateFrom(date: Date?) {
        startDate = date
    }

    fun setDateTo(date: Date?) {
        endDate = date
    }

    fun isFiltered() = !showCompleted || !showScheduled || startDate != null || endDate != null
            || profileIds.isNotEmpty() || categories.isNotEmpty()

    /**
     * Back to showing everything: all profiles and categories, both kinds, no dates.
     */
    fun reset() {
        profileIds.clear()
        categories.clear()
        showCompleted = true
        showScheduled = true
        startDate = null
        endDate = null
    }
}
