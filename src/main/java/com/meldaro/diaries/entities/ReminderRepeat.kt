/*
 * Holds a reminder's repeat rule as a single ORMLite row. Each constructor property maps to a
 * column. Enums are saved as their constant names, and the end date is saved as text in the given
 * pattern. The linked reminder is filled in when the row is loaded.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.reminder.Reminder
import java.util.Date

/**
 * The Kotlin defaults apply to objects built in code, and the column defaultValue strings apply to
 * the table. Together they describe the same starting rule: EveryDay, never ending, every 1. Those
 * defaultValue strings must match enum constant names exactly, because ENUM_STRING reads values
 * back by name. With foreignAutoRefresh, loading a row also refreshes the foreign Reminder, so its
 * fields are filled in rather than only its id.
 */
data class ReminderRepeat(
    @field:DatabaseField(columnName = "reminder_id", foreign = true, defaultValue = "-1", foreignAutoRefresh = true)
    var reminder: Reminder? = null,

    @field:DatabaseField(columnName = "reminder_period", dataType = DataType.ENUM_STRING, defaultValue = "EveryDay")
    var reminderPeriod: ReminderPeriod? = ReminderPeriod.EveryDay,

    @field:DatabaseField(columnName = "repeat_end", dataType = DataType.ENUM_STRING, defaultValue = "Never")
    var repeatEnd: RepeatEnd? = RepeatEnd.Never,

    @field:DatabaseField(columnName = "end_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
    var endDate: Date? = null,

    @field:DatabaseField(columnName = "remind_every")
    var remindEvery: Int = 1,

    @field:DatabaseField(columnName = "end_after_count")
    var endAfterCount: Int = 10,

    @field:DatabaseField(columnName = "days_of_week")
    var daysOfWeek: String? = "1234567",

    @field:DatabaseField(columnName = "week_in_month_type", dataType = DataType.ENUM_STRING, defaultValue = "DayInCalendar")
    var weekInMonthType: ReminderPeriodMonthType? = ReminderPeriodMonthType.DayInCalendar,

    @field:DatabaseField(columnName = "number_of_week")
    var numberOfWeek: Int = -1,

    @field:DatabaseField(columnName = "events_counter")
    var eventsCounter: Int = 0
) : Entity()
