package com.meldaro.diaries.callbacks.entry

import android.view.View
import com.meldaro.diaries.entities.reminder.Reminder

/**
 * The actions of a reminder row: finish, open, delete and open its history.
 */
interface ReminderListener {

    fun onReminderFinishRequested(reminder: Reminder)

    fun onReminderViewClicked(reminder: Reminder, view: View)

    fun onReminderHistoryRequested(reminder: Reminder)

    fun onReminderDeleteRequested(reminder: Reminder)
}
