/*
 * Drives the app's editor screens under Robolectric by typing into their views, clicking the save
 * menu item and reading what reached the database through the helper. setUp stores a profile and
 * makes it current before any screen opens, so saved entities can be checked against it. open sets
 * up an activity and drains the main looper, and save clicks save and drains it again, so posted
 * work finishes before the tests assert. Results between screens are passed by hand: the started
 * intent is read from the shadow, the target screen is built from it, and its result intent is fed
 * back with receiveResult.
 */
package com.meldaro.diaries.edit

import android.app.Activity
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.ui.activities.notes.NoteActivity
import com.meldaro.diaries.ui.activities.notes.NotePhotoActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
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
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog

/**
 * The editors (issue 11): each one's save path and its refusal of an empty required field, the
 * task without a time, the custom repeat, the category added from a spinner, and the note viewer.
 */
@RunWith(RobolectricTestRunner::class)
class EditorsTest {
    private val helper get() = HelperFactory.getHelper()
    /**
     * Assigned in setUp before every test, so each test sees a fresh stored profile.
     */
    private lateinit var profile: Profile

    @Before
    fun setUp() {
        profile = Profile("Me")
        helper.create(profile, Profile::class)
        // Editors read the current profile from preferences, so it is set before any screen opens.
        AppPreferences.setCurrentProfileId(RuntimeEnvironment.getApplication(), profile.id)
    }

    /**
     * Always retargets the intent at cls with setClass, so callers may pass a bare Intent holding
     * only extras; without one a new intent is made. Idling after setup runs anything the screen
     * posted while starting.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T {
        val i = intent ?: Intent(RuntimeEnvironment.getApplication(), cls)
        i.setClass(RuntimeEnvironment.getApplication(), cls)
        val a = Robolectric.buildActivity(cls, i).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    /**
     * assertTrue fails the test if no edit_save item could be clicked; idling afterwards lets the
     * save's posted work land before the caller checks isFinishing or the database.
     */
    private fun save(a: Activity) {
        assertTrue(shadowOf(a).clickMenuItem(R.id.edit_save))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun reminderSavedAndRefused() {
        val a = open(EditReminderActivity::class.java)
        save(a)
        // A save with the text empty leaves the screen open, marks the field with the
        // required-field error and writes no reminder.
        assertFalse(a.isFinishing)
        assertEquals(a.getString(R.string.error_field_required), a.findViewById<EditText>(R.id.reminder_text).error)
        assertEquals(0L, helper.sizeOf(Reminder::class))
        a.findViewById<EditText>(R.id.reminder_text).setText("Pills")
        save(a)
        assertTrue(a.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val r = helper.getAll(Reminder::class).single()
        assertEquals("Pills", r.text)
        assertEquals(profile.id, r.profile!!.id)
        // A newly saved reminder is read back with exactly one event time.
        assertEquals(1, helper[Reminder::class, r.id]!!.eventTimes.size)
        // Edit by id
        val b = open(EditReminderActivity::class.java, Intent().putExtra("entity_id", r.id))
        assertEquals("Pills", b.findViewById<EditText>(R.id.reminder_text).text.toString())
        b.findViewById<EditText>(R.id.reminder_text).setText("Pills 2")
        // Changing its time stores just the times the editor shows
        b.findViewById<ViewGroup>(R.id.reminder_times).getChildAt(0).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(8, 15); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        save(b)
        val edited = helper[Reminder::class, r.id]!!
        assertEquals("Pills 2", edited.text)
        // Formatting with HH:mm in the default zone compares only hour and minute, ignoring the
        // date part each stored time carries.
        assertEquals(listOf("08:15"), edited.eventTimes.map { SimpleDateFormat("HH:mm").format(it.time!!) })
    }

    @Test
    fun customReminderSaved() {
        val a = open(EditReminderActivity::class.java)
        a.findViewById<EditText>(R.id.reminder_text).setText("Gym")
        // Positions 5, 1 and 2 are, as the stored repeat checked below shows, the custom period
        // entry, the week unit and the end after a count.
        a.findViewById<Spinner>(R.id.reminder_period).setSelection(5)
        a.findViewById<Spinner>(R.id.reminder_unit).setSelection(1)
        a.findViewById<Spinner>(R.id.reminder_end).setSelection(2)
        // Idling lets work posted by the spinner selections run before text is typed into the
        // every and end-count fields.
        shadowOf(Looper.getMainLooper()).idle()
        a.findViewById<EditText>(R.id.reminder_every).setText("2")
        a.findViewById<EditText>(R.id.reminder_end_count).setText("5")
        // The custom entry's title follows the every field and unit, so 2 with the week unit gives
        // a title containing "Every 2 weeks".
        val title = a.findViewById<Spinner>(R.id.reminder_period).adapter.getItem(5).toString()
        assertTrue(title, title.contains("Every 2 weeks"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.reminder_days).visibility)
        save(a)
        assertTrue(a.isFinishing)
        val r = helper.getAll(Reminder::class).single()
        // The reminder is stored as Other while its repeat holds the rule: weekly, every 2, ending
        // after 5 events.
        assertEquals(ReminderPeriod.Other, r.reminderPeriod)
        val rep = helper.getPeriodRepeatForReminder(r.id)!!
        assertEquals(2, rep.remindEvery)
        assertEquals(ReminderPeriod.EveryWeek, rep.reminderPeriod)
        assertEquals(RepeatEnd.AfterEventCount, rep.repeatEnd)
        assertEquals(5, rep.endAfterCount)
        // Reopening by id must restore the custom entry at position 5 and the every value of 2.
        val b = open(EditReminderActivity::class.java, Intent().putExtra("entity_id", r.id))
        assertEquals(5, b.findViewById<Spinner>(R.id.reminder_period).selectedItemPosition)
        assertEquals("2", b.findViewById<EditText>(R.id.reminder_every).text.toString())
    }

    @Test
    fun notePhoto() {
        val app = RuntimeEnvironment.getApplication()
        val uri = Uri.parse("content://test/photo")
        // A real 40x20 PNG is encoded and registered with the content resolver under the uri, so
        // the editor reads decodable bytes when the pick returns it.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        val a = open(EditNoteActivity::class.java)
        a.findViewById<EditText>(R.id.note_edit_title).setText("Trip")
        val photos = a.findViewById<RecyclerView>(R.id.note_edit_photos)
        // RecyclerView creates no view holders until it is measured and laid out, so the strip is
        // sized by hand before its first cell is clicked.
        photos.measure(0, 0); photos.layout(0, 0, 400, 200)
        photos.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // Returning the uri as the pick result adds one photo beside the cell that started the
        // pick, giving two cells.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(2, photos.adapter!!.itemCount)
        save(a)
        val n = helper.getAll(Note::class).single()
        // The note stores its first photo as photo1.jpg, and the file is written under the app's
        // data directory in notes/<note id>.
        assertEquals("photo1.jpg", n.photoFirst)
        assertTrue(File(app.applicationInfo.dataDir, "notes/${n.id}/photo1.jpg").exists())
        val v = open(NoteActivity::class.java, Intent().putExtra("com.meldaro.diaries.note_id", n.id)
                .putExtra("com.meldaro.diaries.profile_id", profile.id))
        val strip = v.findViewById<RecyclerView>(R.id.note_page_photos)
        strip.measure(0, 0); strip.layout(0, 0, 400, 200)
        // In the viewer, clicking the first photo opens NotePhotoActivity, whose pager holds one
        // page for the one photo.
        strip.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(v).nextStartedActivity
        assertEquals(NotePhotoActivity::class.java.name, started.component!!.className)
        val photo = Robolectric.buildActivity(NotePhotoActivity::class.java, started).setup().get()
        assertEquals(1, photo.findViewById<ViewPager>(R.id.note_photo_view_pager).adapter!!.count)
        // edit from the page reaches NoteActivity.updateNote
        v.findViewById<View>(R.id.note_page_edit).performClick()
        val edit = shadowOf(v).nextStartedActivityForResult
        assertEquals(EditNoteActivity::class.java.name, edit.intent.component!!.className)
        val e = Robolectric.buildActivity(EditNoteActivity::class.java, edit.intent).setup().get()
        e.findViewById<EditText>(R.id.note_edit_title).setText("Trip 2")
        save(e)
        // The editor's result intent is handed back to the viewer by hand, after which the viewer
        // shows the new title in both the action bar and the page.
        shadowOf(v).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).resultIntent)
        assertEquals("Trip 2", v.supportActionBar!!.title)
        assertEquals("Trip 2", v.findViewById<TextView>(R.id.note_page_title).text.toString())
        // a photo file that no longer decodes shows as an empty cell
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        File(app.applicationInfo.dataDir, "notes/${n.id}/photo1.jpg").writeText("not an image")
        val broken = open(NoteActivity::class.java, Intent().putExtra("com.meldaro.diaries.note_id", n.id)
                .putExtra("com.meldaro.diaries.profile_id", profile.id)).findViewById<RecyclerView>(R.id.note_page_photos)
        broken.measure(0, 0); broken.layout(0, 0, 400, 200)
        assertEquals(1, broken.childCount)
    }

    @Test
    fun categoryAddedFromSpinner() {
        val a = open(EditReminderActivity::class.java)
        val spinner = a.findViewById<Spinner>(R.id.reminder_category)
        // The entry is found by its item id, -3, rather than by position; selecting it starts
        // EditCategoryActivity for a result.
        val add = (0 until spinner.adapter.count).first { spinner.adapter.getItemId(it) == -3L }
        spinner.setSelection(add)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(EditCategoryActivity::class.java.name, started.intent.component!!.className)
        val c = Robolectric.buildActivity(EditCategoryActivity::class.java, started.intent).setup().get()
        c.findViewById<EditText>(R.id.category_edit_name).setText("Sport")
        save(c)
        // The category editor's result is fed back, and idling lets the reminder editor finish
        // handling it before the spinner's selection is checked.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(c).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        val sport = helper.getAll(Category::class).single { it.name == "Sport" }
        assertEquals(sport.id, a.findViewById<Spinner>(R.id.reminder_category).selectedItemId)
        a.findViewById<EditText>(R.id.reminder_text).setText("Run")
        save(a)
        // The reminder saved afterwards is stored under the category added mid-edit.
        assertEquals("Sport", helper.getAll(Reminder::class).single().category!!.name)
    }

    @Test
    fun taskSaved() {
        // With add_task set, the reminder editor saves an Event with status WithoutDate and writes
        // no Reminder row.
        val a = open(EditReminderActivity::class.java, Intent().putExtra("add_task", true))
        a.findViewById<EditText>(R.id.reminder_text).setText("Homework")
        save(a)
        assertTrue(a.isFinishing)
        assertEquals(0L, helper.sizeOf(Reminder::class))
        val tasks = helper.getEventsWithoutDate(profile.id)
        assertEquals("Homework", tasks.single().text)
        assertEquals(EventStatus.WithoutDate, tasks.single().status)
    }

    @Test
    fun eventSavedAndRefused() {
        val a = open(EditEventActivity::class.java)
        save(a)
        assertFalse(a.isFinishing)
        a.findViewById<EditText>(R.id.event_edit_text).setText("Walk")
        save(a)
        assertTrue(a.isFinishing)
        val e = helper.getAll(Event::class).single()
        assertEquals("Walk", e.text)
        // This editor is given the whole Event under the entity extra rather than an id, and its
        // delete item removes it from the table.
        val b = open(EditEventActivity::class.java, Intent().putExtra("entity", e))
        assertTrue(shadowOf(b).clickMenuItem(R.id.edit_delete))
        assertEquals(0L, helper.sizeOf(Event::class))
    }

    @Test
    fun noteSavedAndShown() {
        val a = open(EditNoteActivity::class.java)
        save(a)
        assertFalse(a.isFinishing)
        a.findViewById<EditText>(R.id.note_edit_title).setText("Shopping")
        a.findViewById<EditText>(R.id.note_edit_text).setText("Milk")
        save(a)
        assertTrue(a.isFinishing)
        val n = helper.getAll(Note::class).single()
        assertEquals("Milk", n.text)
        // The viewer takes the note and profile ids as extras and shows the title in the action
        // bar and the text on its single page.
        val v = open(NoteActivity::class.java, Intent().putExtra("com.meldaro.diaries.note_id", n.id)
                .putExtra("com.meldaro.diaries.profile_id", profile.id))
        assertEquals("Shopping", v.supportActionBar!!.title)
        assertEquals(1, v.findViewById<ViewPager>(R.id.activity_note_view_pager).adapter!!.count)
        assertEquals("Milk", v.findViewById<TextView>(R.id.note_page_text).text.toString())
    }

    @Test
    fun categorySavedAndRefused() {
        val a = open(EditCategoryActivity::class.java)
        save(a)
        assertFalse(a.isFinishing)
        a.findViewById<EditText>(R.id.category_edit_name).setText("School")
        save(a)
        assertTrue(a.isFinishing)
        assertTrue(helper.getAll(Category::class).any { it.name == "School" })
        // The result intent carries the saved Category as a serializable extra named entity.
        assertEquals("School", (shadowOf(a).resultIntent.getSerializableExtra("entity") as Category).name)
    }

    @Test
    fun webPageShowsItsTitle() {
        // The title extra becomes the action bar title.
        val w = open(WebActivity::class.java, Intent().putExtra("com.meldaro.diaries.web_link", "https://example.com")
                .putExtra("com.meldaro.diaries.title", "Privacy"))
        assertEquals("Privacy", w.supportActionBar!!.title)
    }
}
