/*
 * Checks DateHelper's stored date and time formats, day bounds, day counting, weekday numbering
 * and English minute plurals; Robolectric supplies the resources formatMinutes reads.
 */
package com.meldaro.diaries.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DateHelperTest {

    @Test
    fun storedFormatsRoundTrip() {
        // 1_700_000_000_000 ms has no leftover milliseconds, so a format with whole seconds can
        // round-trip it exactly.
        val date = Date(1_700_000_000_000L)
        assertEquals(date, DateHelper.parseDateTime(DateHelper.formatDateTimeSeconds(date)))
        assertNull(DateHelper.parseDateTime(null))
        assertNull(DateHelper.parseDateTime("not a date"))
        assertEquals("8:00", DateHelper.formatTime(DateHelper.parseTime("8:00")!!))
        assertNull(DateHelper.parseTime(""))
    }

    @Test
    fun dayBoundsAndDaysBetween() {
        // Months are zero-based, so this is 31 March 2024; set() keeps the current milliseconds,
        // which startOfDay must clear.
        val cal = Calendar.getInstance().apply { set(2024, 2, 31, 13, 45, 12) }
        DateHelper.startOfDay(cal)
        assertEquals(listOf(31, 0, 0, 0, 0), listOf(cal[Calendar.DATE], cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], cal[Calendar.SECOND], cal[Calendar.MILLISECOND]))
        DateHelper.endOfDay(cal)
        assertEquals(listOf(31, 23, 59, 59, 999), listOf(cal[Calendar.DATE], cal[Calendar.HOUR_OF_DAY], cal[Calendar.MINUTE], cal[Calendar.SECOND], cal[Calendar.MILLISECOND]))
        val next = Calendar.getInstance().apply { set(2024, 3, 2, 0, 30) }
        // From 31 March 23:59:59.999 to 2 April 00:30 is barely over one day, yet two are
        // expected, so the count goes by calendar date, not by 24-hour spans.
        assertEquals(2, DateHelper.daysBetween(cal, next))
    }

    @Test
    fun weekdayIndexIgnoresTheFirstDayOfWeek() {
        // Monday must map to 1 and Sunday to 7 whether weeks start on Sunday or on Monday.
        for (firstDay in listOf(Calendar.SUNDAY, Calendar.MONDAY)) {
            val cal = Calendar.getInstance().apply { firstDayOfWeek = firstDay }
            // 1 Jan 2024 is a Monday
            assertEquals(listOf(1, 2, 3, 4, 5, 6, 7), (1..7).map { cal.set(2024, 0, it); DateHelper.weekdayIndex(cal) })
        }
    }

    @Test
    @Config(qualifiers = "en")
    fun formatMinutes() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("15 minutes", DateHelper.formatMinutes("15", context))
        assertEquals("1 minute", DateHelper.formatMinutes(1, context))
    }
}
