/*
 * Gives each profile of type Other three monthly reminders by filling in the abstract steps of
 * ProfileSetupTask. ProfileSetupTask stores each profile and then calls addDefaultEvents once for
 * it. A profile of any other type gets no reminders, and so does one whose type is null, because
 * the stored type is never defaulted. Because deleteExisting defaults to true here, stored
 * profiles are cleared first unless the caller passes false.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.content.Context
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.reminder.Reminder

class DefaultEventsTask(context: Context, profiles: List<Profile>,
                        deleteExisting: Boolean = true,
                        onDone: () -> Unit)
    : ProfileSetupTask(context, profiles, onDone, deleteExisting) {

    /**
     * The default reminders need no change before they are stored, so this hook is left empty.
     */
    public override fun onReminderCreated(reminder: Reminder) {

    }

    override fun addDefaultEvents(profile: Profile) {
        when (profile.type) {
            ProfileType.Other -> {
                createReminderOnce(profile,
                        getContext().getString(R.string.tutorial_default_event_housing_and_utilities),
                        categoryId = 2L,
                        period = ReminderPeriod.EveryMonth,
                        date = todayAt(10, 0)
                )

                createReminderOnce(profile,
                        getContext().getString(R.string.tutorial_default_event_mobile_phone),
                        categoryId = 13L,
                        period = ReminderPeriod.EveryMonth,
                        date = todayAt(10, 0)
                )

                // The start date is moved by the distance between today's day of month and the
                // 28th. For example, on the 10th, daysDifference(28) returns 18, so the reminder
                // starts 18 days from now, on the 28th.
                createReminderOnce(profile,
                        getContext().getString(R.string.tutorial_default_event_other),
                        categoryId = 29L,
                        period = ReminderPeriod.EveryMonth,
                        date = todayAt(10, 0),
                        daysOffset = daysDifference(28)
                )
            }
            else -> {}
        }
    }
}
