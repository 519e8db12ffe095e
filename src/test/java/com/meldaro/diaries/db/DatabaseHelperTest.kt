/*
 * Exercises the database helper against stored profiles, reminders, events and notes under
 * Robolectric, checking that each list query returns only the rows of the profile it is asked
 * about. The shared fixture builds a daily reminder that started three days ago. It saves the
 * reminder first, then its event times, then its repeat linked back to it. The two tests read that
 * data back through the list queries, store past occurrences as missed events, and delete a
 * profile to see its rows go with it.
 */
package com.meldaro.diaries.db

import com.meldaro.diaries.core.events.query.EventQuery
import com.meldaro.diaries.db.data.Portion
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {
    /**
     * A getter, so each use reads HelperFactory.helper afresh instead of keeping whatever it held
     * when the test object was built.
     */
    private val helper get() = HelperFactory.helper

    /**
     * Fixing hour, minute, second and millisecond makes the result depend only on the date: run on
     * the 10th, daysAgo(3) gives the 7th at 10:00:00.000 local time.
     */
    private fun daysAgo(n: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, -n); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    private fun dailyReminder(profile: Profile, category: Category?): Reminder {
        val start = daysAgo(3)
        val reminder = Reminder(category = category, profile = profile, text = "Pay", startDate = start)
        // The reminder itself is marked Other while its ReminderRepeat carries the EveryDay rule.
        reminder.reminderPeriod = ReminderPeriod.Other
        reminder.reminderRepeat = ReminderRepeat(reminderPeriod = ReminderPeriod.EveryDay)
        reminder.addEventTime(EventTime(reminder, start))
        // The reminder is created before its times are written and its repeat is saved, so both
        // refer to a stored reminder.
        helper.create(reminder, Reminder::class)
        reminder.updateEventTimes()
        // The back reference must be set before createOrUpdate so the stored repeat is linked to
        // this reminder, which is how getPeriodRepeatForReminder finds it.
        reminder.reminderRepeat!!.reminder = reminder
        helper.createOrUpdate(reminder.reminderRepeat!!, ReminderRepeat::class)
        return reminder
    }

    /** What the lists read back: a profile's reminder with its repeat and times, its events, tasks and notes. */
    @Test
    fun storedDataReadsBackThroughTheListQueries() {
        val ann = Profile("Ann").also { helper.create(it, Profile::class) }
        val bob = Profile("Bob", position = 1).also { helper.create(it, Profile::class) }
        val reminder = dailyReminder(ann, helper[Category::class, 2L])

        val loaded = helper[Reminder::class, reminder.id]!!
        assertEquals(1, loaded.eventTimes.size)
        assertEquals(ReminderPeriod.EveryDay, helper.getPeriodRepeatForReminder(reminder.id)!!.reminderPeriod)
        assertEquals(listOf(reminder.id), helper.getActiveReminders(ann.id, null).map { it.id })
        assertEquals(0, helper.getActiveReminders(bob.id, null).size)

        // Started three days ago at 10:00, the reminder has at least the three earlier days'
        // occurrences missed, plus today's if the test runs after 10:00, hence a lower bound
        // rather than an exact count.
        val missed = loaded.missedEvents()
        assertTrue("missed ${missed.size}", missed.size >= 3)
        missed.forEach { it.saveAsMissed() }
        assertEquals(missed.size, helper.getMissedEvents(ann.id, 10, emptyList()).size)
        // Once saved as missed, those occurrences are stored events, so a fresh load no longer
        // reports them.
        assertEquals(0, helper[Reminder::class, reminder.id]!!.missedEvents().size)

        val task = Event(profile = ann, status = EventStatus.WithoutDate, text = "task", position = helper.nextTaskPosition)
        helper.create(task, Event::class)
        assertEquals(listOf("task"), helper.getEventsWithoutDate(ann.id).map { it.text })
        task.isEventCompleted = true
        helper.updateEvent(task)
        // The count is 1 because this task is the only one the test marks completed.
        assertEquals(1L, helper.numberOfCompletedTasks)

        helper.create(Note("mine", "text", profile = bob, photoFirst = "photo1.jpg"), Note::class)
        assertEquals("photo1.jpg", helper.getAllNotesForProfile(bob.id).single().photoFirst)
        // A portion query for Bob returns his single note as well.
        assertEquals(1, helper.getNotesWithPortion(Portion(30, 0L), bob.id).size)
    }

    /** Category -2 means "no category"; deleting a profile takes its reminders, events and notes along. */
    @Test
    fun categoryFilterAndProfileDeletion() {
        val ann = Profile("Ann").also { helper.create(it, Profile::class) }
        val reminder = dailyReminder(ann, helper[Category::class, 2L])
        val query = EventQuery()
        query.categories.add(2L)
        // Filtering on category 2 finds the reminder created under that category.
        assertEquals(1, helper.getActiveReminders(query = query).size)
        query.categories.clear()
        query.categories.add(-2L)
        assertEquals(0, helper.getActiveReminders(query = query).size)

        // Missed events and a note are stored first so the deletion has rows of each kind to
        // remove.
        reminder.missedEvents().forEach { it.saveAsMissed() }
        helper.create(Note("n", "t", profile = ann), Note::class)
        helper.deleteProfile(ann)
        // With Ann, the only profile here, deleted, every query below comes back empty.
        assertEquals(0, helper.getActiveReminders().size)
        assertEquals(0, helper.getMissedEvents(-1, 10, emptyList()).size)
        assertEquals(0, helper.getAllNotesForProfile(-1).size)
    }
}
