/*
 * Creates undated tasks from the given names on a background thread and attaches them to a profile
 * whose id is kept in SharedPreferences. doInBackground returns true once the tasks are stored,
 * and onPostExecute then runs onComplete on the main thread; a false result skips it.
 */
package com.meldaro.diaries.defaults

import android.content.SharedPreferences
import android.os.AsyncTask
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.util.UiHelper

class DefaultTasksLoader(private val prefs: SharedPreferences, private val onComplete: () -> Unit) : AsyncTask<String?, Void?, Boolean>() {

    override fun doInBackground(vararg names: String?): Boolean {
        val profileId = prefs.getLong("default_tasks_profile_id", -1L)
        val profile: Profile?
        if (profileId == -1L) {
            val name = UiHelper.getSchoolYear().toString()
            profile = Profile(name, type = ProfileType.Other)
            HelperFactory.getHelper().create(profile, Profile::class)
            prefs.edit().putLong("default_tasks_profile_id", profile.id).apply()
        } else {
            // If the helper returns no profile for the stored id, the work stops with false, so no
            // tasks are created and onComplete is not called.
            profile = HelperFactory.getHelper().get(Profile::class, profileId)?: return false
        }
        // Positions run on from the helper's next task position: with a next position of 5 and
        // three names, the tasks get 5, 6 and 7.
        var pos = HelperFactory.getHelper().nextTaskPosition
        val events = ArrayList<Event>(names.size)
        names.forEach {
            events.add(Event(profile = profile, status = EventStatus.WithoutDate, text = it, position = pos++))
        }
        HelperFactory.getHelper().create(events, Event::class)
        return true
    }

    override fun onPostExecute(result: Boolean) = onResult(result)

    protected fun onResult(result: Boolean) {
        if (result) onComplete.invoke()
    }
}
