/*
 * Stores a list of profiles on a background thread and gives each one default reminders;
 * subclasses choose which reminders. doInBackground can first delete every stored profile, then
 * fills in blank names, stores each profile, and writes a tutorial photo to an avatar file before
 * calling addDefaultEvents. Subclasses build reminders through createReminderOnce or
 * createReminderWithDates. These set the repeat rule, let onReminderCreated adjust the reminder,
 * and store it with its repeat rule and missed events. onDone is called from onPostExecute and
 * from onCancelled.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.ui.activities.tutorial.utils.ImageSaver
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialProfileItem
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.Logger
import java.io.File
import java.util.Calendar
import java.util.Date

abstract class ProfileSetupTask(private val context: Context,
                                private val profiles: List<Profile>,
                                private val onDone: () -> Unit,
                                private val deleteExisting: Boolean)
        : AsyncTask<Void, Void, Void>() {

    /**
     * Called once for each profile, after the profile is stored, so reminders can refer to a
     * profile that has an id.
     */
    abstract fun addDefaultEvents(profile: Profile)

    /**
     * Called for each reminder after its repeat rule and event times are set and just before it is
     * stored.
     */
    abstract fun onReminderCreated(reminder: Reminder)

    fun getContext() = context

    /**
     * Used only when a profile's name is null or empty; a subclass can override it to give a
     * different name per profile.
     */
    protected open fun defaultProfileName(profile: Profile, context: Context): String {
        return context.getString(R.string.default_profile_name)
    }

    override fun doInBackground(vararg params: Void?): Void? {
        // An empty list returns before anything is deleted, so stored data is kept even when
        // deleteExisting is true.
        if (profiles.isEmpty()) {
            return null
        }

        if (deleteExisting) {
            HelperFactory.getHelper().deleteAll(Profile::class)
        }

        for (profile in profiles) {
            // A missing type is reported to analytics as Other, but the profile's own type field
            // stays null.
            val profileType = profile.type ?: ProfileType.Other
            AnalyticsTracker.trackProfile(context,
                    profileType,
                    true)

            var profileName = profile.name
            if (profileName == null || profileName.isEmpty()) {
                profileName = defaultProfileName(profile, context)
                profile.name = profileName
            }

            // The profile is stored first, so it has an id for its reminders and for the avatar
            // file name, for example id 5 gives "ava_5" under filesDir. One already stored is
            // updated, and one removed above by deleteExisting is stored again.
            HelperFactory.getHelper().createOrUpdate(profile, Profile::class)

            if (profile is TutorialProfileItem) {
                if (profile.photo != null) {
                    profile.avatar = "ava_" + profile.id
                    val avatarFile = File(context.filesDir, profile.avatar!!)
                    // A failed image save is only logged; the avatar name is still set and written
                    // below.
                    try {
                        ImageSaver.save(profile.photo!!, avatarFile)
                    } catch (ex: Exception) {
                        Logger.logException(ex)
                    }

                    // This second write stores the avatar name, which can only be built after the
                    // first write has given the profile its id.
                    HelperFactory.getHelper().update(profile, Profile::class)
                }
            }

            addDefaultEvents(profile)
        }

        if (deleteExisting) {
            HelperFactory.getHelper().generateDefaultNotes()
        }
        return null
    }

    /**
     * Takes the current moment, passes it through DateHelper.clearSecondMillis, then sets the hour
     * and minute, so todayAt(10, 0) is 10:00 on today's date.
     */
    protected fun todayAt(hours: Int, minutes: Int): Date {
        val now = Calendar.getInstance()
        DateHelper.clearSecondMillis(now)
        now[Calendar.HOUR_OF_DAY] = hours
        now[Calendar.MINUTE] = minutes
        return now.time
    }

    /**
     * Builds a reminder that is not yet stored, starting now plus daysOffset days. A categoryId of
     * -1 means no category; any other id is looked up in the database.
     */
    private fun createReminder(profile: Profile, text: String, comment: String?,
                               categoryId: Long = -1, daysOffset: Int = 0, showAlarm: Boolean = true): Reminder {
        val reminder = Reminder()
        reminder.profile = profile
        reminder.text = text
        reminder.comment = comment
        reminder.category = if (categoryId != -1L)
            HelperFactory.getHelper().get(Category::class, categoryId) else null

        val calendar = Calendar.getInstance()
        DateHelper.clearSecondMillis(calendar)
        calendar.add(Calendar.DATE, daysOffset)
        reminder.startDate = calendar.time
        reminder.showAlarm = showAlarm
        return reminder
    }

    /**
     * Returns the distance between today's day of month and targetDay, which is never negative.
     * For example, with targetDay 28, the 10th gives 18 and the 30th gives 2.
     */
    protected fun daysDifference(targetDay: Int): Int {
        val calendar = Calendar.getInstance()
        return when {
            calendar[Calendar.DATE] > targetDay -> calendar[Calendar.DATE] - targetDay
            calendar[Calendar.DATE] < targetDay -> targetDay - calendar[Calendar.DATE]
            else -> 0
        }
    }

    protected fun createReminderOnce(profile: Profile, text: String, categoryId: Long = -1,
                                     period: ReminderPeriod, remindEvery: Int = 1,
                                     date: Date, daysOffset: Int = 0, showAlarm: Boolean = true, comment: String? = null) {
        createReminderWithDates(profile, text, categoryId, period, remindEvery, arrayListOf(date), daysOffset, showAlarm, comment)
    }

    /**
     * Each date becomes one EventTime, and the reminder is marked multiplyTimes when there is more
     * than one date.
     */
    protected fun createReminderWithDates(profile: Profile, text: String, categoryId: Long = -1,
                                          period: ReminderPeriod, remindEvery: Int = 1,
                                          dates: List<Date>, daysOffset: Int = 0, showAlarm: Boolean = true, comment: String? = null) {

        val reminder = createReminder(profile, text, comment, categoryId, daysOffset, showAlarm)

        val eventTimes = mutableListOf<EventTime>()
        for (date in dates) {
            eventTimes.add(EventTime(reminder, date))
        }

        reminder.reminderRepeat = ReminderRepeat()
        // The reminder itself is marked Other and the requested period is kept on its
        // ReminderRepeat; saveReminder checks this pair.
        reminder.reminderPeriod = ReminderPeriod.Other
        reminder.reminderRepeat!!.remindEvery = remindEvery
        reminder.reminderRepeat!!.reminderPeriod = period
        reminder.multiplyTimes = dates.size > 1

        // A weekly repeat takes its weekday from the start date. A monthly repeat pulls a start
        // day of 29 to 31 back to 28, so a start on the 31st becomes the 28th of the same month.
        if (period == ReminderPeriod.EveryWeek) {
            val selectedDate = Calendar.getInstance()
            selectedDate.time = reminder.startDate!!
            reminder.reminderRepeat!!.daysOfWeek = "" + DateHelper.weekdayIndex(selectedDate)
        } else if (period == ReminderPeriod.EveryMonth) {
            val startDate = Calendar.getInstance()
            startDate.time = reminder.startDate!!
            val day = startDate[Calendar.DAY_OF_MONTH]
            if (day > 28) {
                startDate[Calendar.DAY_OF_MONTH] = 28
            }
            reminder.startDate = startDate.time
        }

        reminder.addEventTimes(eventTimes)

        onReminderCreated(reminder)

        saveReminder(reminder)
    }

    /**
     * The reminder is created first so it has an id; only then are its event times updated and its
     * repeat rule linked to it and stored.
     */
    private fun saveReminder(reminder: Reminder) {
        HelperFactory.getHelper().create(reminder, Reminder::class)
        reminder.updateEventTimes()
        reminder.reminderRepeat!!.reminder = reminder
        HelperFactory.getHelper().createOrUpdate(
                reminder.reminderRepeat!!,
                ReminderRepeat::class)

        val events = reminder.missedEvents()
        // Every missed event is saved as missed. When the repeat ends after a count of events,
        // each one also raises eventsCounter, and the repeat rule is stored again with the new
        // count.
        if (reminder.reminderPeriod == ReminderPeriod.Other &&
                reminder.reminderRepeat!!.repeatEnd == RepeatEnd.AfterEventCount) {
            for (event in events) {
                reminder.reminderRepeat!!.eventsCounter += 1
                event.saveAsMissed()
            }
            HelperFactory.getHelper().createOrUpdate(
                    reminder.reminderRepeat!!,
                    ReminderRepeat::class)
        } else {
            for (event in events) {
                event.saveAsMissed()
            }
        }
    }

    /**
     * onDone is called both on normal completion and on cancellation, so the caller is notified
     * either way.
     */
    override fun onPostExecute(result: Void?) {
        onDone()
    }

    override fun onCancelled() {
        onDone()
    }
}
