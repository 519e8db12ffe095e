/*
 * A variant of the reminder confirmation dialog that deletes the reminder instead of finishing it,
 * with its own button label, warning text and action. The base builder still reschedules reminders
 * and runs the done listener after applyAction.
 */
package com.meldaro.diaries.reminder.dialog

import android.content.Context
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.util.AppHelper

class DeleteReminderDialog(context: Context, reminder: Reminder) :
    ReminderActionDialog(context, reminder) {

    override val positiveLabelId: Int
        get() = R.string.bottom_sheet_delete

    override fun applyAction(reminder: Reminder) {
        HelperFactory.getHelper().deleteReminder(reminder)
        AnalyticsTracker.trackEvent(context!!, "dialog_delete_reminder", AppHelper.createArgsBundle("select", "deleted"))
    }

    override val messageId: Int
        get() = R.string.delete_reminder_warning
}
