/*
 * Dispatches four broadcasts by action: the completion action marks the event named by the
 * intent's id as completed, saves it and cancels its notification. The reminder and summary
 * actions hand off to ReminderScheduler and NotificationScheduler, and boot completion schedules
 * both again. Any other action does nothing.
 */
package com.meldaro.diaries.logic.startup

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.util.AppHelper

/**
 * Completes an event from the alarm screen, fires the reminder and summary alarms, and sets the
 * alarms again after a reboot.
 */
class StartupReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "com.meldaro.diaries.bills.ACTION_COMPLETE" -> {
                // A missing id extra becomes -1. Only an event the helper actually returns is
                // changed, so a null result leaves everything as it was.
                val id = intent.getLongExtra("com.meldaro.diaries.event_id", -1L)
                val event = HelperFactory.getHelper().get(Event::class, id)
                if (event != null) {
                    event.isEventCompleted = true
                    HelperFactory.getHelper().updateEvent(context, event)
                    // The notification is addressed by the event id narrowed to Int.
                    AppHelper.cancelNotification(context, id.toInt())
                }
            }
            // Without the time extra, the current clock time is used.
            ReminderScheduler.ACTION_REMINDER ->
                ReminderScheduler().notifyDue(context, intent.getLongExtra(ReminderScheduler.EXTRA_TIME, System.currentTimeMillis()))
            NotificationScheduler.ACTION_SUMMARY -> NotificationScheduler().notifySummary(context)
            Intent.ACTION_BOOT_COMPLETED -> {
                ReminderScheduler().schedule(context)
                NotificationScheduler().reschedule(context)
            }
        }
    }
}
