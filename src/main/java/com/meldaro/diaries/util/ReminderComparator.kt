package com.meldaro.diaries.util

import com.meldaro.diaries.entities.reminder.Reminder

/**
 * Active reminders before completed ones, then by start date (none first), then by id, so a
 * finished reminder moves down into the completed group.
 */
object ReminderComparator : Comparator<Reminder> by compareBy<Reminder>({ it.status }, { it.startDate }, { it.id })
