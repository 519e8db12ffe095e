/*
 * Builds a confirm or cancel alert for one reminder, where the positive button marks it finished
 * by default. Subclasses change the message, button label and action by overriding messageId,
 * positiveLabelId and applyAction, which the base reads while building in its constructor.
 */
package com.meldaro.diaries.reminder.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.util.AppHelper

open class ReminderActionDialog(context: Context, private val reminder: Reminder) : AlertDialog.Builder(context, R.style.AppTheme_Dialog) {

    init {
        // This runs during construction, so overrides of messageId and positiveLabelId must not
        // depend on subclass fields, which are not yet initialised.
        buildDialog()
    }

    private var doneListener: Runnable? = null

    fun setDoneListener(doneListener: Runnable): ReminderActionDialog {
        this.doneListener = doneListener

        return this
    }

    private fun buildDialog() {
        val message = context.getString(messageId)
        setMessage(message)

        setNegativeButton(R.string.dialog_button_cancel, null)
        setPositiveButton(
                positiveLabelId,
                DialogInterface.OnClickListener { _, _ ->
                    applyAction(reminder)
                    // Reschedule reminders after the change
                    ReminderScheduler().schedule(context)

                    // This runs last, after the database change and rescheduling. The listener is
                    // read at click time, so setting it after construction still takes effect.
                    doneListener?.run()
                })
    }

    protected open val positiveLabelId: Int
        get() = R.string.dialog_button_yes

    protected open fun applyAction(reminder: Reminder) {
        HelperFactory.getHelper().finishReminder(reminder)
        AnalyticsTracker.trackEvent(context!!, "dialog_finish_reminder", AppHelper.createArgsBundle("select", "finished"))
    }

    protected open val messageId: Int
        get() = R.string.reminder_finish_warning
}
