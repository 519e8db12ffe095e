package com.meldaro.diaries.callbacks.entry

import android.view.View
import com.meldaro.diaries.entities.reminder.Reminder

/**
 * Delete and toggle are separate callbacks; toggling does not report a new state.
 */
interface ReminderListener {

    fun onReminderSelected(reminder: Reminder)

    fun onReminderViewClicked(reminder: Reminder, view: View)

    fun onReminderDeleted(reminder: Reminder)

    fun onReminderToggled(reminder: Reminder)
}
