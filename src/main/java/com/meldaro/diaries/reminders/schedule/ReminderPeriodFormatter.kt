/*
 * Builds human-readable, locale-aware titles for reminder repeat periods from string resources and
 * the reminder's dates. getPeriodTitle is the entry point; it picks a format by period. Custom
 * periods go through describeRepeat, which sends monthly repeats to ReminderPeriodMonthType.title
 * and all other repeats to describeRepeatPeriod. That method composes "every N unit" phrases and
 * appends a weekday list or a month-and-day suffix where the period needs one. Weekday digits "1"
 * to "7" stand for Monday to Sunday both here and in toCalendarDay.
 */
package com.meldaro.diaries.reminders.schedule

import android.content.Context
import android.text.TextUtils
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object ReminderPeriodFormatter {
    private fun formatMonthAbbrev(dateTime: Date): String {
        // "MMM" yields the abbreviated month name in the default locale.
        val df = SimpleDateFormat("MMM", Locale.getDefault())
        return df.format(dateTime)
    }

    private fun formatDayOfWeek(dateTime: Date): String {
        val df = SimpleDateFormat("EE", Locale.getDefault())
        return df.format(dateTime)
    }

    /**
     * Mutates the passed calendar by setting its day of week, so repeated calls with one calendar
     * each move it to a different day. Only the formatted day name is used.
     */
    private fun formatWeekday(c: Calendar, calendarDay: Int): String {
        c[Calendar.DAY_OF_WEEK] = calendarDay
        val df = SimpleDateFormat("EE", Locale.getDefault())
        return df.format(c.time)
    }

    /**
     * Any string other than "1" to "6", including "7", empty or unrecognised input, maps to
     * Sunday.
     */
    fun toCalendarDay(day: String): Int {
        when (day) {
            "1" -> return Calendar.MONDAY
            "2" -> return Calendar.TUESDAY
            "3" -> return Calendar.WEDNESDAY
            "4" -> return Calendar.THURSDAY
            "5" -> return Calendar.FRIDAY
            "6" -> return Calendar.SATURDAY
        }
        return Calendar.SUNDAY
    }

    /**
     * Each digit is tested with contains, so the output always runs Monday first, whatever order
     * the string holds. For example, "73" gives the short names for Wednesday and then Sunday,
     * joined by ", ".
     */
    private fun describeDaysOfWeek(repeat: ReminderRepeat): String {
        val dows: ArrayList<String> = ArrayList()
        val c = Calendar.getInstance()
        if (repeat.daysOfWeek!!.contains("1")) {
            dows.add(formatWeekday(c, Calendar.MONDAY))
        }
        if (repeat.daysOfWeek!!.contains("2")) {
            dows.add(formatWeekday(c, Calendar.TUESDAY))
        }
        if (repeat.daysOfWeek!!.contains("3")) {
            dows.add(formatWeekday(c, Calendar.WEDNESDAY))
        }
        if (repeat.daysOfWeek!!.contains("4")) {
            dows.add(formatWeekday(c, Calendar.THURSDAY))
        }
        if (repeat.daysOfWeek!!.contains("5")) {
            dows.add(formatWeekday(c, Calendar.FRIDAY))
        }
        if (repeat.daysOfWeek!!.contains("6")) {
            dows.add(formatWeekday(c, Calendar.SATURDAY))
        }
        if (repeat.daysOfWeek!!.contains("7")) {
            dows.add(formatWeekday(c, Calendar.SUNDAY))
        }
        return TextUtils.join(", ", dows)
    }

    private fun describeRepeatPeriod(context: Context, reminderRepeat: ReminderRepeat): String {
        when (reminderRepeat.reminderPeriod) {
            ReminderPeriod.EveryDay -> {
                // A remindEvery above 1 produces "<every> N <unit>" from three joined resources; a
                // value of 1 or below uses the single every-day title.
                return if (reminderRepeat.remindEvery > 1) {
                    context.getString(R.string.custom_period_every) + " " +
                            reminderRepeat.remindEvery + " " +
                            context.getString(R.string.reminder_period_day_name)
                } else {
                    context.getString(R.string.reminder_period_every_day_title)
                }
            }
            ReminderPeriod.EveryWeek -> {
                val title: String = if (reminderRepeat.remindEvery > 1) {
                    context.getString(R.string.custom_period_every) + " " +
                            reminderRepeat.remindEvery + " " +
                            context.getString(R.string.reminder_period_week_name)
                } else {
                    context.getString(R.string.reminder_period_every_week_title)
                }
                // Weekly repeats append their selected days in parentheses after the interval
                // title.
                return title + " (" + describeDaysOfWeek(reminderRepeat) + ")"
            }
            ReminderPeriod.EveryMonth -> {
                return if (reminderRepeat.remindEvery > 1) {
                    context.getString(R.string.custom_period_every) + " " +
                            reminderRepeat.remindEvery + " " +
                            context.getString(R.string.reminder_period_month_name)
                } else {
                    context.getString(R.string.reminder_period_every_month_title)
                }
            }
            // These periods have fixed titles held on the enum itself, so remindEvery is ignored.
            ReminderPeriod.EveryWeekday, ReminderPeriod.EveryWeekend -> {
                return context.getString(reminderRepeat.reminderPeriod!!.titleResId)
            }
            else -> {
                val title: String = if (reminderRepeat.remindEvery > 1) {
                    context.getString(R.string.custom_period_every) + " " +
                            reminderRepeat.remindEvery + " " +
                            context.getString(R.string.reminder_period_year_name)
                } else {
                    context.getString(R.string.reminder_period_every_year_title)
                }
                // Every remaining period is described as yearly. The month and day come from the
                // reminder's start date, so a start on 14 March gives "<title> (Mar, 14)" in an
                // English locale. This throws if the reminder or its start date is null.
                val c = Calendar.getInstance()
                c.time = reminderRepeat.reminder !!.startDate !!
                return title + " (" + formatMonthAbbrev(c.time) + ", " + c[Calendar.DATE] + ")"
            }
        }
    }

    private fun describeRepeat(context: Context, repeat: ReminderRepeat): String {
        // Monthly repeats are titled from their week-in-month type and the start date, and never
        // reach describeRepeatPeriod.
        if (repeat.reminderPeriod === ReminderPeriod.EveryMonth) {
            val c: Calendar = Calendar.getInstance()
            c.time = repeat.reminder !!.startDate !!
            return ReminderPeriodMonthType.title(repeat.weekInMonthType!!, context, c)
        }
        return describeRepeatPeriod(context, repeat)
    }

    fun getPeriodTitle(context: Context, period: ReminderPeriod, repeat: ReminderRepeat?,
                       date: Date, addToPeriodName: Boolean = false): String {
        when (period) {
            // Without a repeat, a custom period falls back to its generic name. With one,
            // addToPeriodName wraps the description as "<period name> (<description>)".
            ReminderPeriod.Other -> {
                if (repeat == null) {
                    return context.getString(period.titleResId)
                }
                val title = describeRepeat(context, repeat)
                return if (addToPeriodName) context.getString(period.titleResId) + " (" + title + ")" else title
            }
            ReminderPeriod.EveryWeek -> {
                // The weekday comes from the given date, not from any repeat settings.
                val day = formatDayOfWeek(date)
                return if (addToPeriodName) context.getString(period.titleResId) + " (" + day + ")" else day
            }
            ReminderPeriod.EveryMonth -> {
                // addToPeriodName has no effect here; the title is always the "on day" text plus
                // the date's day of month.
                val c = Calendar.getInstance()
                c.time = date
                return context.getString(R.string.custom_period_month_on_day) + " " + c[Calendar.DATE]
            }
            ReminderPeriod.EveryYear -> {
                val c = Calendar.getInstance()
                c.time = date
                return context.getString(R.string.reminder_period_every_year_title) +
                        " (" + formatMonthAbbrev(c.time) + ", " + c[Calendar.DATE] + ")"
            }
            else -> {
                return context.getString(period.titleResId)
            }
        }
    }
}
