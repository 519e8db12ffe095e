/*
 * Stores one time of day for a reminder, linked by reminder_id and loaded with it. The time is
 * saved as an HH:mm:ss string, so any date part of the Date is not kept.
 */
package com.meldaro.diaries.entities

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.meldaro.diaries.entities.reminder.Reminder

import java.util.Date

@DatabaseTable
class EventTime(
        @DatabaseField(columnName = "reminder_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var reminder: Reminder? = null,
        @DatabaseField(columnName = "time", dataType = DataType.DATE_STRING, format = "HH:mm:ss")
        var time: Date? = null
) : Entity()
