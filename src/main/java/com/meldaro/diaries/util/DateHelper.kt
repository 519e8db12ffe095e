package com.meldaro.diaries.util

import android.content.Context
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.os.Build
import android.text.format.DateUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Stored dates use fixed Locale.US patterns, so parse reads back what format wrote; text for the
 * screen goes through DateUtils in the context's locale and 12/24-hour setting.
 */
object DateHelper {
    val instance: DateHelper get() = this

    private const val DATE_TIME_SECONDS = "yyyy-MM-dd HH:mm:ss"
    private const val TIME = "H:mm"

    private fun format(pattern: String, date: Date) = SimpleDateFormat(pattern, Locale.US).format(date)

    // Null, empty or unparseable text gives null
    private fun parse(pattern: String, text: String?): Date? = try {
        text?.let { SimpleDateFormat(pattern, Locale.US).parse(it) }
    } catch (e: ParseException) {
        null
    }

    fun formatDateTimeSeconds(date: Date): String = format(DATE_TIME_SECONDS, date)

    fun parseDateTime(text: String?): Date? = parse(DATE_TIME_SECONDS, text)

    fun formatDateTimeMinutes(date: Date): String = format("yyyy-MM-dd HH:mm", date)

    // One key per calendar day, e.g. for the history sections
    fun formatDate(date: Date): String = format("yyyy-MM-dd", date)

    fun formatDateWithYear(context: Context, date: Date): String =
        DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)

    fun formatDateTimeFlags(context: Context, date: Date): String =
        DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    // Time of day as stored in preferences, e.g. "8:00"
    fun formatTime(date: Date): String = format(TIME, date)

    fun parseTime(text: String?): Date? = parse(TIME, text)

    // A null time gives ""
    fun formatTimeNoMidnight(context: Context, date: Date?): String = if (date == null) "" else
        DateUtils.formatDateTime(context, date.time, DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_NO_MIDNIGHT)

    fun formatMinutes(minutes: String, context: Context): String = formatMinutes(minutes.toInt(), context)

    fun formatMinutes(minutes: Int, context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            MeasureFormat.getInstance(context.resources.configuration.locales[0], MeasureFormat.FormatWidth.WIDE)
                .format(Measure(minutes, MeasureUnit.MINUTE))
        } else "$minutes min"

    fun startOfDay(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        clearSecondMillis(calendar)
    }

    fun endOfDay(calendar: Calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 23)
        calendar.set(Calendar.MINUTE, 59)
        calendar.set(Calendar.SECOND, 59)
        calendar.set(Calendar.MILLISECOND, 999)
    }

    fun endOfDayOf(date: Date): Calendar = calendarOf(date).also { endOfDay(it) }

    fun calendarOf(date: Date): Calendar = Calendar.getInstance().apply { time = date }

    fun isSameDay(first: Date, second: Date): Boolean = formatDate(first) == formatDate(second)

    // Calendar days from one day to the other, whatever the times of day; negative when to is earlier
    fun daysBetween(from: Calendar, to: Calendar): Int {
        val start = calendarOf(from.time).also { startOfDay(it) }
        val end = calendarOf(to.time).also { startOfDay(it) }
        // Rounded, as a day across a daylight saving change is 23 or 25 hours long
        return Math.round((end.timeInMillis - start.timeInMillis) / DateUtils.DAY_IN_MILLIS.toDouble()).toInt()
    }

    fun clearSecondMillis(calendar: Calendar) {
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    // 1 = Monday … 7 = Sunday, the codes ReminderPeriodFormatter.toCalendarDay reads; the first
    // day of the week has no effect
    fun weekdayIndex(calendar: Calendar): Int = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
}
