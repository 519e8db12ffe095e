/*
 * Checks how reminders turn into dated occurrences and how those drive alarms, notifications and
 * the alarm screen, under Robolectric with shadowed system services. The reminder helper stores a
 * Reminder, attaches times given as minutes after midnight, and, when a ReminderRepeat is passed,
 * marks the reminder Other and moves the period onto the repeat. dates then lists the scheduled
 * times events yields over a window. Scheduling tests run ReminderScheduler, read the earliest
 * alarm from the AlarmManager shadow and fire its saved intent through StartupReceiver. Alarm
 * screen tests store an occurrence at the current minute, open AlarmActivity on its id with
 * animation off, and check the status each action leaves.
 */
package com.meldaro.diaries.engine

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.logic.startup.StartupReceiver
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.views.alarm.DropTargetImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Reminder occurrences (each period and end kind), the next alarm, firing, and the alarm screen's actions. */
@RunWith(RobolectricTestRunner::class)
class EngineTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = HelperFactory.helper
    private lateinit var profile: Profile

    @Before
    fun setUp() {
        profile = Profile(name = "P")
        helper.create(profile, Profile::class)
    }

    /**
     * clear() zeroes every other field, so seconds and milliseconds are 0, and m is 1-based:
     * at(2030, 1, 7, 8) is 7 January 2030 at 08:00 local time.
     */
    private fun at(y: Int, m: Int, d: Int, h: Int = 0, min: Int = 0): Date =
            Calendar.getInstance().apply { clear(); set(y, m - 1, d, h, min) }.time

    private fun reminder(start: Date, period: ReminderPeriod, repeat: ReminderRepeat? = null, alarm: Boolean = true,
                         times: List<Int> = listOf(8 * 60)): Reminder {
        // With a repeat, the stored period is Other and the requested period goes onto the repeat
        // instead, the same shape the editor's custom repeat is stored in.
        val r = Reminder(profile = profile, text = "pill", startDate = start, showAlarm = alarm,
                reminderPeriod = if (repeat == null) period else ReminderPeriod.Other)
        helper.create(r, Reminder::class)
        // Only hour and minute of a time matter here, so each is pinned to 1 January 1970; 8 * 60
        // gives 08:00 and 23 * 60 + 59 gives 23:59.
        r.addEventTimes(times.map { EventTime(r, at(1970, 1, 1, it / 60, it % 60)) })
        r.updateEventTimes()
        if (repeat != null) {
            repeat.reminder = r
            repeat.reminderPeriod = period
            helper.createOrUpdate(repeat, ReminderRepeat::class)
            // The repeat is also attached in memory, so events on this same object uses it without
            // a reload.
            r.reminderRepeat = repeat
        }
        return r
    }

    /**
     * Passes missed = true and keeps only each occurrence's scheduled time.
     */
    private fun dates(r: Reminder, from: Date, to: Date) = r.events(from, to, missed = true).map { it.schedule }

    @Test
    fun dailyAndEveryN() {
        val daily = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, ReminderRepeat())
        // Started at 07:00 on the 7th with an 08:00 time, the reminder fires on the 7th, 8th and
        // 9th; the window ends at 23:00 on the 9th so that day's 08:00 falls inside it.
        assertEquals(listOf(at(2030, 1, 7, 8), at(2030, 1, 8, 8), at(2030, 1, 9, 8)), dates(daily, at(2030, 1, 7), at(2030, 1, 9, 23)))
        val every3 = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, ReminderRepeat(remindEvery = 3))
        // Every 3 days counts from the start day, 7th, 10th, 13th, so the window from the 9th to
        // the 15th holds only the 10th and 13th.
        assertEquals(listOf(at(2030, 1, 10, 8), at(2030, 1, 13, 8)), dates(every3, at(2030, 1, 9), at(2030, 1, 15)))
        // Without a repeat, EveryDay with two times yields both of them on each day.
        val plain = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, times = listOf(8 * 60, 20 * 60))
        assertEquals(listOf(at(2030, 1, 8, 8), at(2030, 1, 8, 20)), dates(plain, at(2030, 1, 8), at(2030, 1, 8, 23)))
    }

    @Test
    fun weeklyOnDays() {
        // Monday and Thursday from Monday 7 Jan 2030; asked from Wednesday the 9th
        val r = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryWeek, ReminderRepeat(daysOfWeek = "14"))
        // Monday the 7th lies before the window, so the list starts with Thursday the 10th.
        assertEquals(listOf(at(2030, 1, 10, 8), at(2030, 1, 14, 8), at(2030, 1, 17, 8)), dates(r, at(2030, 1, 9), at(2030, 1, 20)))
        // EveryWeekday skips Saturday 12th and Sunday 13th: Friday 11th is followed by Monday
        // 14th.
        val weekdays = reminder(at(2030, 1, 11, 7), ReminderPeriod.EveryWeekday)
        assertEquals(listOf(at(2030, 1, 11, 8), at(2030, 1, 14, 8)), dates(weekdays, at(2030, 1, 11), at(2030, 1, 14, 23)))
    }

    @Test
    fun monthly() {
        // By day of month, a reminder on the 31st skips February, which has no 31st, rather than
        // moving to the 28th.
        val byDay = reminder(at(2030, 1, 31, 7), ReminderPeriod.EveryMonth, ReminderRepeat())
        assertEquals(listOf(at(2030, 1, 31, 8), at(2030, 3, 31, 8)), dates(byDay, at(2030, 1, 1), at(2030, 4, 1)))
        // LastDayOfMonth follows the month lengths, 31, 28 and 31, beginning in the month of the 5
        // January start.
        val last = reminder(at(2030, 1, 5, 7), ReminderPeriod.EveryMonth, ReminderRepeat(weekInMonthType = ReminderPeriodMonthType.LastDayOfMonth))
        assertEquals(listOf(at(2030, 1, 31, 8), at(2030, 2, 28, 8), at(2030, 3, 31, 8)), dates(last, at(2030, 1, 5), at(2030, 4, 1)))
        // Monday of the third week row (as the editor stores it): 14 Jan, 11 Feb, 11 Mar 2030
        val nth = reminder(at(2030, 1, 14, 7), ReminderPeriod.EveryMonth,
                ReminderRepeat(weekInMonthType = ReminderPeriodMonthType.WeekOfMonth, numberOfWeek = 3))
        assertEquals(listOf(at(2030, 1, 14, 8), at(2030, 2, 11, 8), at(2030, 3, 11, 8)), dates(nth, at(2030, 1, 1), at(2030, 4, 1)))
        // Without a repeat, EveryMonth from the 31st falls on February's last day, the 28th,
        // unlike byDay above.
        val plain = reminder(at(2030, 1, 31, 7), ReminderPeriod.EveryMonth)
        assertEquals(listOf(at(2030, 2, 28, 8), at(2030, 3, 31, 8)), dates(plain, at(2030, 2, 1), at(2030, 4, 1)))
        // The editor's title counts the weekday's occurrences: 1 Aug 2026 is a Saturday, so Sunday the 9th is the second
        val title = ReminderPeriodMonthType.title(ReminderPeriodMonthType.WeekOfMonth, app, Calendar.getInstance().apply { time = at(2026, 8, 9) })
        assertEquals(app.getString(R.string.custom_period_monthly_second_sunday), title)
    }

    @Test
    fun yearly() {
        // The window spans two calendar years, so both the 2030 and the 2031 occurrences of 15
        // March appear.
        val r = reminder(at(2030, 3, 15, 7), ReminderPeriod.EveryYear, ReminderRepeat())
        assertEquals(listOf(at(2030, 3, 15, 8), at(2031, 3, 15, 8)), dates(r, at(2030, 1, 1), at(2031, 12, 31)))
    }

    @Test
    fun ends() {
        // The end date counts its whole day: ending at 00:00 on the 9th still yields that day's
        // 08:00 occurrence.
        val byDate = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, ReminderRepeat(repeatEnd = RepeatEnd.Date, endDate = at(2030, 1, 9)))
        assertEquals(listOf(at(2030, 1, 7, 8), at(2030, 1, 8, 8), at(2030, 1, 9, 8)), dates(byDate, at(2030, 1, 7), at(2030, 1, 20)))
        val byCount = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, ReminderRepeat(repeatEnd = RepeatEnd.AfterEventCount, endAfterCount = 3))
        assertEquals(listOf(at(2030, 1, 7, 8), at(2030, 1, 8, 8), at(2030, 1, 9, 8)), dates(byCount, at(2030, 1, 7), at(2030, 1, 20)))
        // eventsCounter holds occurrences already used: at 3 of 3, and past the limit at 4,
        // nothing more is generated.
        byCount.reminderRepeat!!.eventsCounter = 3
        assertEquals(emptyList<Date>(), dates(byCount, at(2030, 1, 7), at(2030, 1, 20)))
        byCount.reminderRepeat!!.eventsCounter = 4
        assertEquals(emptyList<Date>(), dates(byCount, at(2030, 1, 7), at(2030, 1, 20)))
        val once = reminder(at(2030, 1, 7, 7), ReminderPeriod.Once)
        // Once yields only its start day's time, however wide the window.
        assertEquals(listOf(at(2030, 1, 7, 8)), dates(once, at(2030, 1, 1), at(2030, 2, 1)))
    }

    @Test
    fun storedEventReplacesGenerated() {
        val r = reminder(at(2030, 1, 7, 7), ReminderPeriod.EveryDay, ReminderRepeat())
        // A completed event is stored for the 08:00 slot of the 8th; with history on, events
        // returns it in place of the generated occurrence, so the count stays three and that slot
        // carries the stored id.
        val done = Event(reminder = r, profile = profile, schedule = at(2030, 1, 8, 8), originalTime = at(2030, 1, 8, 8))
        done.setCompleted(at(2030, 1, 8, 9))
        helper.createOrUpdate(done, Event::class)
        val events = r.events(at(2030, 1, 7), at(2030, 1, 9, 23), history = true, missed = true)
        assertEquals(3, events.size)
        assertEquals(done.id, events.single { it.originalTime == at(2030, 1, 8, 8) }.id)
    }

    /**
     * peekNextScheduledAlarm gives the earliest pending alarm, and !! fails the test when none is
     * set.
     */
    private fun nextAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!

    @Test
    fun schedulesNextAlarmAndFires() {
        val time = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time
        val r = reminder(time, ReminderPeriod.Once)
        // A second Once reminder an hour later, at 09:00, shows the scheduler picks the earlier
        // one first.
        reminder(Date(time.time + 3600_000), ReminderPeriod.Once, times = listOf(9 * 60))
        ReminderScheduler().schedule(app)
        val alarm = nextAlarm()
        assertEquals(time.time, alarm.triggerAtMs)
        // The alarm's intent is delivered by hand to StartupReceiver, which stores the occurrence
        // as an event, posts a notification under the event id and starts AlarmActivity with that
        // id.
        StartupReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val event = helper.getEventsForReminder(r.id, Date(0)).single()
        assertEquals(time, event.schedule)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(event.id.toInt())
        assertEquals("group_diaries_notification", notification.group)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(AlarmActivity::class.java.name, started.component!!.className)
        assertEquals("${event.id}", started.getStringExtra("com.meldaro.diaries.events_ids_array"))
        // the next alarm is the second reminder, an hour later
        assertEquals(time.time + 3600_000, nextAlarm().triggerAtMs)
    }

    @Test
    fun daySummary() {
        // A 23:59 time keeps today's occurrence later than the current time unless the test runs
        // in the day's last minute.
        reminder(Date(), ReminderPeriod.EveryDay, times = listOf(23 * 60 + 59))
        NotificationScheduler().notifySummary(app)
        val summary = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2147483645)
        assertTrue(shadowOf(summary.contentIntent).savedIntent.getBooleanExtra("com.meldaro.diaries.show_today", false))
        // the next summary is at one of the default times, 8:00 or 20:00
        val next = Calendar.getInstance().apply { timeInMillis = nextAlarm().triggerAtMs }
        assertTrue(next[Calendar.HOUR_OF_DAY] in listOf(8, 20) && next[Calendar.MINUTE] == 0)
    }

    private fun alarmScreen(): Pair<Event, AlarmActivity> {
        // The current time is truncated to the whole minute, so the single time of hour * 60 +
        // minute lands exactly on it and events(time, time) returns just that occurrence.
        val time = Date(System.currentTimeMillis() / 60000 * 60000)
        val c = Calendar.getInstance().apply { this.time = time }
        val r = reminder(time, ReminderPeriod.Once, times = listOf(c[Calendar.HOUR_OF_DAY] * 60 + c[Calendar.MINUTE]))
        val event = r.events(time, time, missed = true).single()
        // The occurrence is stored so the alarm screen can load it by the id passed in the extra.
        helper.createOrUpdate(event, Event::class)
        // Robolectric's idle() never ends while the screen's endless animations run
        AppPreferences.setAlarmTutorialShown(app)
        val intent = Intent(app, AlarmActivity::class.java).putExtra("com.meldaro.diaries.events_ids_array", "${event.id}")
                .putExtra("no_animation", true)
        return event to Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().visible().get()
    }

    @Test
    fun alarmDefer() {
        val (event, activity) = alarmScreen()
        // Dropping on defer stores the event as Deferred with a new schedule, and the next alarm
        // is set for exactly that time.
        activity.findViewById<DropTargetImageView>(R.id.alarm_action_defer).drop()
        val stored = helper[Event::class, event.id]!!
        assertEquals(EventStatus.Deferred, stored.status)
        assertEquals(stored.schedule!!.time, nextAlarm().triggerAtMs)
    }

    @Test
    fun alarmWithoutIdsCloses() {
        // only the no-animation flag, no event ids
        val intent = Intent(app, AlarmActivity::class.java).putExtra("no_animation", true)
        // Given no event ids, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(AlarmActivity::class.java, intent).setup().get().isFinishing)
    }

    @Test
    fun alarmComplete() {
        val (event, activity) = alarmScreen()
        activity.findViewById<DropTargetImageView>(R.id.alarm_action_complete).drop()
        // idleFor advances the main looper two seconds so work delayed after the drop runs before
        // the status is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(EventStatus.Completed, helper[Event::class, event.id]!!.status)
    }

    @Test
    fun alarmDismissByDrag() {
        val (event, activity) = alarmScreen()
        val control = activity.findViewById<android.view.View>(R.id.alarm_control_view)
        val icon = activity.findViewById<android.view.View>(R.id.alarm_action_icon)
        val target = activity.findViewById<android.view.View>(R.id.alarm_action_dismiss)
        // Each touch goes to the control view at the centre of the given view, computed from its
        // left, top, width and height; down on the icon, move and up on the dismiss target make a
        // drag.
        fun touch(action: Int, v: android.view.View) = control.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action,
                v.left + v.width / 2f, v.top + v.height / 2f, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, icon)
        touch(android.view.MotionEvent.ACTION_MOVE, target)
        touch(android.view.MotionEvent.ACTION_UP, target)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNotNull(activity.findViewById(R.id.alarm_result_text))
        assertTrue(activity.isFinishing)
        // Dismissing shows the result text and closes the screen but leaves the stored status
        // Scheduled.
        assertEquals(EventStatus.Scheduled, helper[Event::class, event.id]!!.status)
    }
}
