/*
 * Keeps one alarm at the next reminder occurrence. schedule takes the first occurrence after now
 * and sets the alarm with its time in EXTRA_TIME, or cancels the alarm when there is none.
 * notifyDue stores and posts every occurrence from a given time up to now, then calls schedule, so
 * each run sets the next alarm.
 */
package com.meldaro.diaries.logic.schedule

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.logic.startup.StartupReceiver
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.util.DateHelper
import java.util.Date

/**
 * Keeps one AlarmManager alarm at the next due occurrence of the active reminders. When it fires,
 * StartupReceiver calls notifyDue.
 */
class ReminderScheduler {

    fun schedule(context: Context) {
        val now = Date()
        // With an open end, dueEvents may also return occurrences at or before now. Only the first
        // one strictly after now is used, and each returned event must have a schedule.
        val next = dueEvents(now, null).firstOrNull { it.schedule!!.after(now) }
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(ACTION_REMINDER).setClass(context, StartupReceiver::class.java)
        if (next == null) {
            // The intent is rebuilt with the same action, class and request code, so cancel finds
            // the earlier alarm; extras play no part in that match.
            manager.cancel(PendingIntent.getBroadcast(context, 0, intent, FLAGS))
            return
        }
        val time = next.schedule!!.time
        // FLAG_UPDATE_CURRENT replaces the extra in an existing PendingIntent, so the alarm
        // carries the time of the occurrence it was set for.
        setAlarm(manager, time, PendingIntent.getBroadcast(context, 0, intent.putExtra(EXTRA_TIME, time), FLAGS))
    }

    /**
     * Posts every occurrence from time up to now. Each is stored first, so it has its id and is
     * not generated again; alarm reminders then open AlarmActivity. The next alarm is set last.
     */
    fun notifyDue(context: Context, time: Long) {
        val now = Date()
        // When the alarm fires late, the range runs up to now, so occurrences that fell due in
        // between are posted too. For example, a 9:00 alarm delivered at 9:07 covers 9:00 to 9:07.
        // If now is not past time, the range ends at time.
        val events = dueEvents(Date(time), if (now.time > time) now else Date(time))
        val alarmIds = ArrayList<Long>()
        for (event in events) {
            // Only generated occurrences without a row are stored and counted. One that is already
            // stored is posted without being counted again.
            if (event.isNew) {
                HelperFactory.getHelper().createOrUpdate(event, Event::class)
                // A stored occurrence counts toward an end after N events, as in the missed sweep.
                val repeat = event.reminder!!.reminderRepeat
                if (event.reminder!!.reminderPeriod == ReminderPeriod.Other && repeat?.repeatEnd == RepeatEnd.AfterEventCount) {
                    repeat.eventsCounter++
                    HelperFactory.getHelper().createOrUpdate(repeat, ReminderRepeat::class)
                }
            }
            // Read after the store, so a new occurrence already has the id it was just given.
            if (event.reminder!!.showAlarm) alarmIds.add(event.id)
        }
        val alarmIntent = Intent(context, AlarmActivity::class.java)
                .putExtra("com.meldaro.diaries.events_ids_array", alarmIds.joinToString(","))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (event in events) {
            val open = if (event.reminder!!.showAlarm) alarmIntent else Intent(context, MainActivity::class.java)
            // The event id is both the request code and the notification id, so each occurrence
            // gets its own PendingIntent and notification even when several share alarmIntent.
            val contentIntent = PendingIntent.getActivity(context, event.id.toInt(), open, FLAGS)
            val builder = NotificationCompat.Builder(context, context.getString(R.string.channel_reminder))
                    .setSmallIcon(R.drawable.ic_done)
                    .setContentTitle(event.title)
                    .setContentText(DateHelper.formatTimeNoMidnight(context, event.schedule!!))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setGroup(GROUP)
            if (event.reminder!!.showAlarm) builder.setFullScreenIntent(contentIntent, true)
            manager.notify(event.id.toInt(), builder.build())
        }
        if (events.isNotEmpty()) {
            // Notification 0 is the group summary that bundles the per-event notifications of
            // GROUP.
            manager.notify(0, NotificationCompat.Builder(context, context.getString(R.string.channel_reminder))
                    .setSmallIcon(R.drawable.ic_done).setGroup(GROUP).setGroupSummary(true).setAutoCancel(true).build())
        }
        // One AlarmActivity start covers every alarm occurrence, passed as a comma-separated id
        // list such as "12,15".
        if (alarmIds.isNotEmpty()) context.startActivity(alarmIntent)
        schedule(context)
    }

    /**
     * Scheduled and deferred occurrences of the active reminders in from..to, earliest first. An
     * open end looks two periods ahead of from's day.
     */
    private fun dueEvents(from: Date, to: Date?): List<Event> {
        val events = ArrayList<Event>()
        for (reminder in HelperFactory.getHelper().getActiveReminders()) {
            events.addAll(reminder.events(from, to, deferred = true, missed = true, toOffset = 2))
        }
        return EventScheduler.sortEvents(events)
    }

    companion object {
        const val ACTION_REMINDER = "com.meldaro.diaries.bills.ACTION_REMINDER"
        const val EXTRA_TIME = "com.meldaro.diaries.time"
        private const val GROUP = "group_diaries_notification"
        val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        // Exact where the system allows it (API 31+ asks for the exact-alarm permission).
        fun setAlarm(manager: AlarmManager, time: Long, operation: PendingIntent) {
            // Without exact-alarm permission the inexact call is used. It still wakes the device
            // and may fire while idle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
                manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
            } else {
                manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, operation)
            }
        }
    }
}
