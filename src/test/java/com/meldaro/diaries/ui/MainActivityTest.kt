/*
 * Checks that MainActivity, started on a fresh app, opens TutorialActivity2 and finishes itself.
 */
package com.meldaro.diaries.ui

import android.os.Looper
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun firstRunOpensTheTutorial() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the main looper so any work posted during startup has run before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(TutorialActivity2::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
