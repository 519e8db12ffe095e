/*
 * Holds package-wide helpers for Robolectric UI tests, plus tests of the first-run tutorial,
 * TutorialActivity2. idle() drains the paused main looper, awaitFinish() polls it while background
 * work finishes the activity, and pickAvatar() opens the avatar sheet and clicks one row. The
 * tests check that finishing the tutorial stores the entered profiles with avatars and default
 * data, marks the tutorial shown and starts MainActivity, and that skipping or finishing with no
 * cards leaves one default profile.
 */
package com.meldaro.diaries.tutorial

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.tutorial.DefaultEventsTask
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialActivity2
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File

/**
 * Runs every task already queued on the main looper; tests call it after each click so posted work
 * has happened.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the AsyncTask's work (on its own thread) has finished the activity. */
fun awaitFinish(a: Activity) {
    // Polls up to 101 times with 50 ms sleeps, about five seconds, and returns quietly on timeout,
    // so callers must assert isFinishing themselves.
    for (i in 0..100) { idle(); if (a.isFinishing) return; Thread.sleep(50) }
}

/** Opens the avatar sheet from [anchor] and clicks its entry at [position] (0 = gallery). */
fun pickAvatar(a: FragmentActivity, anchor: View, position: Int) {
    anchor.performClick(); idle()
    // The cast throws if no sheet is shown under this tag.
    val sheet = a.supportFragmentManager.findFragmentByTag("com.meldaro.diaries.fragment_dialog") as DialogFragment
    // getChildAt counts only laid-out rows, so position must be a row the sheet currently shows.
    sheet.dialog!!.findViewById<RecyclerView>(R.id.entity_recycler)!!.getChildAt(position).performClick(); idle()
}

@RunWith(RobolectricTestRunner::class)
class TutorialTest {
    private val helper get() = HelperFactory.getHelper()

    private fun next(a: Activity) { a.findViewById<View>(R.id.tutorial_button_next)!!.performClick(); idle() }

    private fun assertOpenedMain(a: Activity) {
        awaitFinish(a)
        assertTrue(a.isFinishing)
        // The next started intent must target MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(AppPreferences.isTutorialShown(a))
    }

    @Test
    fun twoCardsWithAvatarsBecomeProfiles() {
        val a = Robolectric.buildActivity(TutorialActivity2::class.java).setup().visible().get()
        next(a)
        val add = a.findViewById<View>(R.id.tutorial_profiles_add)!!
        // Each add click creates one card.
        add.performClick(); idle()
        assertTrue(add.isEnabled)
        add.performClick(); idle()
        assertFalse(add.isEnabled) // unpaid: two cards at most
        val list = a.findViewById<RecyclerView>(R.id.tutorial_profiles_list)!!
        listOf("Anna", "Ben").forEachIndexed { i, name ->
            val card = list.getChildAt(i)
            card.findViewById<EditText>(R.id.tutorial_profile_name).setText(name)
            card.findViewById<View>(R.id.profile_type_1).performClick()
            // Rows i + 1 pick the entries after the gallery, which sits at 0.
            pickAvatar(a, card.findViewById(R.id.tutorial_target_profile), i + 1)
        }
        next(a)
        next(a)
        assertOpenedMain(a)
        val profiles = helper.profiles
        assertEquals(listOf("Anna", "Ben"), profiles.map { it.name })
        for (p in profiles) {
            assertEquals("ava_" + p.id, p.avatar)
            assertTrue(File(a.filesDir, p.avatar!!).length() > 0)
            assertEquals(3, helper.getActiveReminders(p.id).size)
        }
        // Each card gets three active reminders, while the two notes and three widgets are counted
        // over the whole database.
        assertEquals(2L, helper.sizeOf(Note::class))
        assertEquals(3L, helper.sizeOf(Widget::class))
        assertEquals(profiles[0].id, AppPreferences.getCurrentProfileId(a))
    }

    @Test
    fun defaultEventsReplacingProfilesStoreAPlainOne() {
        // The task's background work now runs inline on execute; idle() then delivers its
        // callback.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        var done = false
        DefaultEventsTask(RuntimeEnvironment.getApplication(), listOf(Profile("Plain", type = ProfileType.Other))) { done = true }.execute()
        idle()
        assertTrue(done)
        // The single profile passed in is the only one stored afterwards, with three default
        // reminders.
        val plain = helper.profiles.single()
        assertEquals("Plain", plain.name)
        assertEquals(3, helper.getActiveReminders(plain.id).size)
    }

    @Test
    fun skipAndFinishWithoutCardsOpenMain() {
        val skipped = Robolectric.buildActivity(TutorialActivity2::class.java).setup().visible().get()
        skipped.findViewById<View>(R.id.tutorial_button_skip)!!.performClick()
        assertOpenedMain(skipped)
        // Skip stores one profile named default_profile_name, along with two notes and three
        // widgets.
        assertEquals(listOf(skipped.getString(R.string.default_profile_name)), helper.profiles.map { it.name })
        assertEquals(2L, helper.sizeOf(Note::class))
        assertEquals(3L, helper.sizeOf(Widget::class))
        // MainActivity needs AsyncTasks run inline and Picasso set up before it starts.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        // With the tutorial shown and a profile stored, MainActivity stays open instead of
        // redirecting as on a first run.
        assertFalse(main.isFinishing)
        assertEquals(helper.profiles[0].id, AppPreferences.getCurrentProfileId(main))

        val empty = Robolectric.buildActivity(TutorialActivity2::class.java).setup().visible().get()
        next(empty); next(empty); next(empty)
        assertOpenedMain(empty)
        // Finishing with no cards adds no profile to the one left by skip.
        assertEquals(1L, helper.profilesCount)
        assertEquals(2L, helper.sizeOf(Note::class)) // nothing added by the empty finish
    }
}
