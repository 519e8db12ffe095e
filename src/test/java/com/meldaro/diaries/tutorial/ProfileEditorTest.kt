/*
 * Drives EditProfileActivity under Robolectric against the app's database helper and preferences:
 * creating, renaming and deleting a profile, refusing an empty name, and turning a picked gallery
 * image into a square avatar file. seed() runs before each test and leaves exactly one profile,
 * Anna, as the current one, with the tutorial marked shown. open() starts the activity, passing a
 * profile as the "entity" extra when editing one, and save() clicks the save menu item; both then
 * idle the main looper so posted work has run before the checks. idle() and pickAvatar() come from
 * TutorialTest.kt in this package.
 */
package com.meldaro.diaries.tutorial

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ProfileEditorTest {
    private val helper get() = HelperFactory.getHelper()
    private lateinit var anna: Profile

    @Before
    fun seed() {
        // Picasso takes its context from this provider, so the provider must exist before the
        // activity loads any image.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        helper.deleteAll(Profile::class)
        anna = Profile("Anna")
        helper.create(anna, Profile::class)
        AppPreferences.setTutorialShown(RuntimeEnvironment.getApplication())
        AppPreferences.setCurrentProfileId(RuntimeEnvironment.getApplication(), anna.id)
    }

    private fun open(profile: Profile? = null): EditProfileActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), EditProfileActivity::class.java)
        profile?.let { intent.putExtra("entity", it) }
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so its views can be clicked.
        return Robolectric.buildActivity(EditProfileActivity::class.java, intent).setup().visible().get().also { idle() }
    }

    private fun nameView(a: Activity) = a.findViewById<EditText>(R.id.tutorial_profile_name)!!

    private fun save(a: Activity) { shadowOf(a).clickMenuItem(R.id.edit_save); idle() }

    @Test
    fun createsRenamesAndDeletesAProfile() {
        val created = open()
        nameView(created).setText("Carl")
        // Ticking default reminders is what gives Carl the three active reminders checked below
        // and counted in the delete dialog.
        created.findViewById<CheckedTextView>(R.id.create_default_reminders)!!.performClick()
        save(created)
        assertEquals(Activity.RESULT_OK, shadowOf(created).resultCode)
        var carl = helper.profiles.single { it.name == "Carl" }
        // The current-profile switch lands later than the save, so this idles and sleeps 50 ms up
        // to 101 times, about five seconds, leaving as soon as the id matches; the next assert
        // fails if it never does.
        for (i in 0..100) { idle(); if (AppPreferences.getCurrentProfileId(created) == carl.id) break; Thread.sleep(50) }
        assertEquals(carl.id, AppPreferences.getCurrentProfileId(created))
        assertEquals(3, helper.getActiveReminders(carl.id).size)

        val renamed = open(carl)
        assertEquals("Carl", nameView(renamed).text.toString())
        nameView(renamed).setText("Carlos")
        save(renamed)
        carl = helper.profiles.single { it.id == carl.id }
        assertEquals("Carlos", carl.name)

        val deleting = open(carl)
        // Delete is offered here because Anna also exists; with a single profile it is hidden, as
        // the empty-name test checks.
        assertTrue(deleting.optionsMenu!!.findItem(R.id.edit_delete).isVisible)
        shadowOf(deleting).clickMenuItem(R.id.edit_delete); idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains(deleting.getString(R.string.reminders_remain) + ": 3"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertTrue(deleting.isFinishing)
        // Confirming removes Carlos with all its reminders, so the Reminder table ends empty as
        // Anna has none, and the current profile falls back to Anna.
        assertEquals(listOf("Anna"), helper.profiles.map { it.name })
        assertEquals(0L, helper.sizeOf(Reminder::class))
        assertEquals(anna.id, AppPreferences.getCurrentProfileId(deleting))
    }

    @Test
    fun refusesEmptyNameAndKeepsTheLastProfile() {
        val a = open()
        save(a)
        // An empty name puts the required-field error on the input and keeps the activity open, so
        // no second profile is stored.
        assertEquals(a.getString(R.string.error_field_required), nameView(a).error)
        assertFalse(a.isFinishing)
        assertEquals(1L, helper.profilesCount)

        val only = open(anna)
        assertFalse(only.optionsMenu!!.findItem(R.id.edit_delete).isVisible)
    }

    @Test
    fun galleryImageBecomesA300pxAvatar() {
        val image = ByteArrayOutputStream().also {
            // A 600 by 400 PNG; the quality argument is ignored for PNG.
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // Reading this content uri through the resolver now yields the PNG bytes, as a real
        // gallery pick would.
        shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(image) }
        val a = open()
        nameView(a).setText("Dora")
        pickAvatar(a, a.findViewById(R.id.tutorial_target_profile)!!, 0)
        val started = shadowOf(a).nextStartedActivityForResult
        // The gallery entry starts a chooser, whose EXTRA_INTENT carries the GET_CONTENT request.
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        save(a)
        val dora = helper.profiles.single { it.name == "Dora" }
        val saved = BitmapFactory.decodeFile(File(a.filesDir, dora.avatar!!).absolutePath)
        // The 600 by 400 source ends up as a 300 by 300 file in filesDir named ava_ plus the
        // profile id.
        assertEquals("ava_" + dora.id, dora.avatar)
        assertEquals(300, saved.width)
        assertEquals(300, saved.height)
        // a later pick that is cancelled keeps the avatar
        val again = open(dora)
        pickAvatar(again, again.findViewById(R.id.tutorial_target_profile)!!, 0)
        shadowOf(again).receiveResult(shadowOf(again).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null); idle()
        save(again)
        assertEquals(300, BitmapFactory.decodeFile(File(a.filesDir, "ava_" + dora.id).absolutePath).width)
    }

}
