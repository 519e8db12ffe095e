/*
 * Keeps one summary alarm at the next of the morning and evening times from AppPreferences.
 * reschedule sets that alarm, or cancels it when neither time is set. notifySummary posts today's
 * events and ends with reschedule, so the following summary is set once it has run.
 */
package com.meldaro.diaries.logic.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.logic.startup.StartupReceiver
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

/**
 * Morning and evening summary of the day's events, at the times stored in the settings. A time
 * that is not set has no summary.
 */
class NotificationScheduler {

    fun reschedule(context: Context) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ACTION_SUMMARY).setClass(context, StartupReceiver::class.java)
        // Request code 1 and ACTION_SUMMARY keep this PendingIntent apart from
        // ReminderScheduler's. Rebuilding the same intent each time lets cancel match the alarm
        // set before.
        val operation = PendingIntent.getBroadcast(context, 1, intent, ReminderScheduler.FLAGS)
        val times: List<Date?> = listOf(AppPreferences.getMorningSummaryTime(context), AppPreferences.getEveningSummaryTime(context))
        val now = Calendar.getInstance()
        // The next one of the two times, today if it is still ahead, else tomorrow.
        val next = times.filterNotNull().map {
            val at = Calendar.getInstance()
            // Only the hour and minute of a stored time are used; the day is today. Example: at
            // 20:30 with 08:00 and 21:00 set, the candidates are 08:00 tomorrow and 21:00 today,
            // so 21:00 today wins. At exactly 21:00 that time is not after now, so it moves to
            // tomorrow and 08:00 tomorrow wins.
            at.set(Calendar.HOUR_OF_DAY, it.hours)
            at.set(Calendar.MINUTE, it.minutes)
            DateHelper.clearSecondMillis(at)
            if (!at.after(now)) at.add(Calendar.DAY_OF_MONTH, 1)
            at.timeInMillis
        }.minOrNull()
        // With neither time set, the list is empty, minOrNull gives null and any pending summary
        // alarm is cancelled.
        if (next == null) manager.cancel(operation) else ReminderScheduler.setAlarm(manager, next, operation)
    }

    /**
     * Posts the count and the list of today's events, then sets the next summary. Tapping it opens
     * MainActivity on today's history.
     */
    fun notifySummary(context: Context) {
        val day = Calendar.getInstance()
        val now = day.time
        // now is taken before day is moved to the day's start and end, which bound the query.
        DateHelper.startOfDay(day)
        val from = day.time
        DateHelper.endOfDay(day)
        val events = ArrayList<Event>()
        for (reminder in HelperFactory.getHelper().getActiveReminders()) {
            // The flags ask for deferred, history and missed occurrences as well. Each reminder's
            // occurrences are added, then all are sorted together.
            events.addAll(reminder.events(from, day.time, deferred = true, history = true, missed = true))
        }
        if (events.isNotEmpty()) {
            EventScheduler.sortEvents(events)
            val style = NotificationCompat.InboxStyle()
            events.forEach { style.addLine(DateHelper.formatTimeNoMidnight(context, EventScheduler.getEffectiveDate(it)) + " " + it.title) }
            val intent = Intent(context, MainActivity::class.java)
                    .putExtra("com.meldaro.diaries.show_today", true)
                    .putExtra("com.meldaro.diaries.date", DateHelper.formatDateTimeSeconds(now))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            val notification = NotificationCompat.Builder(context, context.getString(R.string.channel_summary))
                    .setSmallIcon(R.drawable.ic_done)
                    .setContentTitle(context.getString(R.string.widget_list_period_today))
                    .setContentText(context.getString(R.string.general_multiple_events) + ": " + events.size)
                    .setStyle(style)
                    .setContentIntent(PendingIntent.getActivity(context, SUMMARY_ID, intent, ReminderScheduler.FLAGS))
                    .setAutoCancel(true)
                    .build()
            // The fixed SUMMARY_ID makes each summary replace the previous one instead of
            // stacking.
            NotificationManagerCompat.from(context).notify(SUMMARY_ID, notification)
        }
        // Runs even when nothing was posted, so the next summary is set either way.
        reschedule(context)
    }

    companion object {
        const val ACTION_SUMMARY = "com.meldaro.diaries.bills.ACTION_SUMMARY"
        private const val SUMMARY_ID = 2147483645
    }
}
