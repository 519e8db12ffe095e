/*
 * Describes the ways a monthly reminder can repeat relative to its start date, and turns each
 * choice into a display title. The companion's preset arrays list which choices to offer. Each
 * preset begins with DayInCalendar and grows toward LastDayOfMonth, so one array can back a
 * spinner while spinnerPositionOf maps a stored type back to its row. Positions only make sense
 * against the array that fills the spinner, since WeekOfMonth sits at index 1 in three presets but
 * is absent from firstWeekOfMonth. title reads only the start date's day of month, weekday and
 * weekday occurrence, and picks a localized string resource from them.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.bills.R
import java.util.Calendar

/**
 * Each constant names a monthly rule; title derives the concrete day or weekday from the start
 * date, so the constants hold no data.
 */
enum class ReminderPeriodMonthType {
    DayInCalendar,
    StartWeekOfMonth,
    WeekOfMonth,
    EndWeekOfMonth,
    LastDayOfMonth;

    companion object {

        /**
         * Offers only the day-of-month and n-th-weekday choices, without first-week, last-week or
         * last-day options.
         */
        fun betweenWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(
                DayInCalendar,
                WeekOfMonth
            )
        }

        /**
         * Same as betweenWeekOfMonth with EndWeekOfMonth appended, so the shared entries keep
         * indices 0 and 1.
         */
        fun endWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(
                DayInCalendar,
                WeekOfMonth,
                EndWeekOfMonth
            )
        }

        /**
         * Pairs DayInCalendar with StartWeekOfMonth, which then sits at index 1, the index
         * WeekOfMonth has in the other presets.
         */
        fun firstWeekOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(
                DayInCalendar,
                StartWeekOfMonth
            )
        }

        /**
         * The largest preset: endWeekOfMonth's three entries plus LastDayOfMonth at index 3.
         */
        fun lastDayOfMonth(): Array<ReminderPeriodMonthType> {
            return arrayOf(
                DayInCalendar,
                WeekOfMonth,
                EndWeekOfMonth,
                LastDayOfMonth
            )
        }

        /**
         * Returns the type's index in data, or -1 when it is absent; for example StartWeekOfMonth
         * in lastDayOfMonth() gives -1, and LastDayOfMonth gives 3.
         */
        fun spinnerPositionOf(type: ReminderPeriodMonthType, data: Array<ReminderPeriodMonthType>): Int {
            return data.indexOf(type)
        }

        /**
         * Builds the label without changing startDate; each field is read in the calendar's own
         * time zone and week settings.
         */
        fun title(type: ReminderPeriodMonthType, context: Context, startDate: Calendar): String {
            // The else branch is reached only by LastDayOfMonth, whose title ignores the start
            // date.
            return when (type) {
                // A start date on the 15th yields the custom_period_month_on_day string followed
                // by a space and 15.
                DayInCalendar -> context.getString(R.string.custom_period_month_on_day) + " " + startDate.get(Calendar.DAY_OF_MONTH)
                StartWeekOfMonth -> {
                    // Calendar numbers weekdays from SUNDAY = 1 to SATURDAY = 7, so else stands
                    // for Saturday.
                    when (startDate.get(Calendar.DAY_OF_WEEK)) {
                        1 -> context.getString(R.string.custom_period_monthly_first_sunday)
                        2 -> context.getString(R.string.custom_period_monthly_first_monday)
                        3 -> context.getString(R.string.custom_period_monthly_first_tuesday)
                        4 -> context.getString(R.string.custom_period_monthly_first_wednesday)
                        5 -> context.getString(R.string.custom_period_monthly_first_thursday)
                        6 -> context.getString(R.string.custom_period_monthly_first_friday)
                        else -> context.getString(R.string.custom_period_monthly_first_saturday)
                    }
                }
                // DAY_OF_WEEK_IN_MONTH counts occurrences of the weekday, whatever day the weeks
                // start on: days 1 to 7 are the first, 8 to 14 the second, and so on.
                WeekOfMonth -> {
                    // For example the 15th is the third occurrence of its weekday, since (15 - 1)
                    // / 7 + 1 = 3, and takes the third-weekday strings.
                    if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 2) {
                        return when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            1 -> context.getString(R.string.custom_period_monthly_second_sunday)
                            2 -> context.getString(R.string.custom_period_monthly_second_monday)
                            3 -> context.getString(R.string.custom_period_monthly_second_tuesday)
                            4 -> context.getString(R.string.custom_period_monthly_second_wednesday)
                            5 -> context.getString(R.string.custom_period_monthly_second_thursday)
                            6 -> context.getString(R.string.custom_period_monthly_second_friday)
                            else -> context.getString(R.string.custom_period_monthly_second_saturday)
                        }
                    } else if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 3) {
                        return when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            1 -> context.getString(R.string.custom_period_monthly_third_sunday)
                            2 -> context.getString(R.string.custom_period_monthly_third_monday)
                            3 -> context.getString(R.string.custom_period_monthly_third_tuesday)
                            4 -> context.getString(R.string.custom_period_monthly_third_wednesday)
                            5 -> context.getString(R.string.custom_period_monthly_third_thursday)
                            6 -> context.getString(R.string.custom_period_monthly_third_friday)
                            else -> context.getString(R.string.custom_period_monthly_third_saturday)
                        }
                    } else if (startDate.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 4) {
                        return when (startDate.get(Calendar.DAY_OF_WEEK)) {
                            1 -> context.getString(R.string.custom_period_monthly_fourth_sunday)
                            2 -> context.getString(R.string.custom_period_monthly_fourth_monday)
                            3 -> context.getString(R.string.custom_period_monthly_fourth_tuesday)
                            4 -> context.getString(R.string.custom_period_monthly_fourth_wednesday)
                            5 -> context.getString(R.string.custom_period_monthly_fourth_thursday)
                            6 -> context.getString(R.string.custom_period_monthly_fourth_friday)
                            else -> context.getString(R.string.custom_period_monthly_fourth_saturday)
                        }
                    }
                    // Any other occurrence gets the fifth-weekday title. The first is offered as
                    // StartWeekOfMonth instead.
                    return when (startDate.get(Calendar.DAY_OF_WEEK)) {
                        1 -> context.getString(R.string.custom_period_monthly_fifth_sunday)
                        2 -> context.getString(R.string.custom_period_monthly_fifth_monday)
                        3 -> context.getString(R.string.custom_period_monthly_fifth_tuesday)
                        4 -> context.getString(R.string.custom_period_monthly_fifth_wednesday)
                        5 -> context.getString(R.string.custom_period_monthly_fifth_thursday)
                        6 -> context.getString(R.string.custom_period_monthly_fifth_friday)
                        else -> context.getString(R.string.custom_period_monthly_fifth_saturday)
                    }
                }
                // Only the weekday is read here, so the title names the last such weekday whether
                // or not the start date lies in the month's final week.
                EndWeekOfMonth -> {
                    when (startDate.get(Calendar.DAY_OF_WEEK)) {
                        1 -> context.getString(R.string.custom_period_monthly_last_sunday)
                        2 -> context.getString(R.string.custom_period_monthly_last_monday)
                        3 -> context.getString(R.string.custom_period_monthly_last_tuesday)
                        4 -> context.getString(R.string.custom_period_monthly_last_wednesday)
                        5 -> context.getString(R.string.custom_period_monthly_last_thursday)
                        6 -> context.getString(R.string.custom_period_monthly_last_friday)
                        else -> context.getString(R.string.custom_period_monthly_last_saturday)
                    }
                }
                else -> context.getString(R.string.custom_period_last_day_of_month)
            }
        }
    }
}
