/*
 * Lists the repeat periods a reminder can use, each tied to a spinner position and to title and
 * unit-name string resources.
 */
package com.meldaro.diaries.entities.enums

import com.meldaro.diaries.bills.R

/**
 * A value of -1 marks no spinner slot or no unit name; Once and Other both use -1 as their
 * position.
 */
enum class ReminderPeriod(val spinnerPosition: Long, val titleResId: Int, val nameResId: Int) {
    Once(-1L, R.string.reminder_period_single_title, -1),
    EveryDay(0L, R.string.reminder_period_every_day_title, R.string.reminder_period_day_name),
    EveryWeek(1L, R.string.reminder_period_every_week_title, R.string.reminder_period_week_name),
    EveryMonth(2L, R.string.reminder_period_every_month_title, R.string.reminder_period_month_name),
    EveryYear(3L, R.string.reminder_period_every_year_title, R.string.reminder_period_year_name),
    EveryWeekday(4L, R.string.reminder_period_every_weekday, -1),
    EveryWeekend(5L, R.string.reminder_period_every_weekend, -1),
    Other(-1L, R.string.reminder_period_other_title, -1);

    companion object {
        /**
         * Builds a fresh list on each read, holding the four periods that have a unit name.
         */
        val customReminderValues: List<ReminderPeriod>
            get() = mutableListOf(EveryDay, EveryWeek, EveryMonth, EveryYear)
    }
}
