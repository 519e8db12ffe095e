/*
 * Robolectric tests for the tasks, notes, reminders, categories and profiles lists of
 * MainActivity. Each test seeds data through Lists and starts the app, then reaches the screen
 * from the bottom navigation or the menu tab. It then checks the shown rows, the stored state
 * after clicks, drags and menu actions, and the intents those actions start. Only the current
 * profile's rows are expected, and Lists.profiles makes the first name the current profile.
 */
package com.meldaro.diaries.lists

import android.content.DialogInterface
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.fragments.CategoryListFragment
import com.meldaro.diaries.fragments.ProfilesFragment
import com.meldaro.diaries.history.filter.BaseListFragment
import com.meldaro.diaries.lists.Lists.db
import com.meldaro.diaries.lists.Lists.rows
import com.meldaro.diaries.lists.Lists.started
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.ui.activities.notes.NoteActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ListScreensTest {

    /**
     * An undated task. Its position sets its place in the tasks list.
     */
    private fun task(p: Profile, text: String, pos: Int) =
        Event(profile = p, status = EventStatus.WithoutDate, text = text, position = pos).also { db.create(it, Event::class) }

    @Test
    fun tasksListTicksReordersOpensAndDeletes() {
        val (anna, bob) = Lists.profiles("Anna", "Bob")
        val milk = task(anna, "Buy milk", 0)
        task(anna, "Call mum", 1)
        task(anna, "Pay rent", 2)
        task(bob, "Bob's task", 0)
        val a = Lists.startMain()
        Lists.nav(a, R.id.navigation_tasks)
        // Bob's task is not listed because Anna is the current profile. The rows follow the given
        // positions.
        assertEquals(listOf("Buy milk", "Call mum", "Pay rent"), rows(a))

        Lists.click(a, "Buy milk", R.id.event_checkbox)
        assertEquals(EventStatus.Completed, db[Event::class, milk.id]!!.status)
        // A ticked task moves to the end and its row carries extra texts, so only the first text
        // of each row is compared.
        assertEquals(listOf("Call mum", "Pay rent", "Buy milk"), rows(a).map { it.substringBefore("/") })
        Lists.click(a, "Buy milk", R.id.event_checkbox)
        // Unticking sets the task back to WithoutDate.
        assertEquals(EventStatus.WithoutDate, db[Event::class, milk.id]!!.status)

        // Dragging moves the task two rows down. The new order is stored and is read back through
        // getEventsWithoutDate.
        Lists.drag(a, "Buy milk", R.id.event_drag, 2)
        assertEquals(listOf("Call mum", "Pay rent", "Buy milk"), rows(a))
        assertEquals(listOf("Call mum", "Pay rent", "Buy milk"), db.getEventsWithoutDate(anna.id).map { it.text })

        Lists.row(a, "Call mum").performClick()
        val open = started(a)
        assertEquals(EditEventActivity::class.java.name, open.component!!.className)
        // A task opens in the event editor with the event serialized under "entity".
        assertEquals("Call mum", (open.getSerializableExtra("entity") as Event).text)

        // Deleting removes the task from both the list and the database.
        Lists.click(a, "Pay rent", R.id.event_delete)
        assertEquals(listOf("Call mum", "Buy milk"), rows(a))
        assertEquals(listOf("Call mum", "Buy milk"), db.getEventsWithoutDate(anna.id).map { it.text })
    }

    @Test
    fun notesListPagesTogglesCompactAndOpens() {
        val (anna) = Lists.profiles("Anna")
        // 35 notes are more than the 30 the first page shows.
        for (i in 1..35) db.create(Note("Note $i", "text $i", profile = anna), Note::class)
        val a = Lists.startMain()
        Lists.nav(a, R.id.navigation_notes)
        val r = Lists.recycler(a)
        assertEquals(30, r.adapter!!.itemCount)
        // Scrolling to the last loaded note makes the list load the remaining 5.
        r.scrollToPosition(29)
        Lists.recycler(a)
        Lists.idle()
        assertEquals(35, r.adapter!!.itemCount)

        Lists.menu(a, R.id.change_view)
        Lists.recycler(a)
        // A row's view type is its layout resource, which shows whether the compact layout is in
        // use.
        assertEquals(R.layout.item_note_compact, r.getChildViewHolder(r.getChildAt(0)).itemViewType)
        Lists.menu(a, R.id.change_view)
        Lists.recycler(a)
        assertEquals(R.layout.item_note, r.getChildViewHolder(r.getChildAt(0)).itemViewType)

        val first = r.getChildAt(0)
        val title = first.findViewById<TextView>(R.id.note_title).text.toString()
        first.performClick()
        val open = started(a)
        assertEquals(NoteActivity::class.java.name, open.component!!.className)
        // The note is passed by id under its key, and that id resolves to the clicked row's note.
        assertEquals(title, db[Note::class, open.getLongExtra("com.meldaro.diaries.note_id", -1)]!!.title)
    }

    /**
     * A stored reminder, by default of the Once period, with its EventTime at start.
     */
    private fun reminder(p: Profile, text: String, start: Date, period: ReminderPeriod = ReminderPeriod.Once) =
        Reminder(profile = p, text = text, startDate = start, reminderPeriod = period).also {
            db.create(it, Reminder::class)
            db.create(EventTime(it, start), EventTime::class)
        }

    /**
     * Returns 9:00 on the day shifted by days. Seconds and milliseconds are left as they are.
     */
    private fun daysFromNow(days: Int) = Calendar.getInstance().apply { add(Calendar.DATE, days); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0) }.time

    @Test
    fun remindersListOpensFinishesDeletesAndShowsHistory() {
        val (anna, bob) = Lists.profiles("Anna", "Bob")
        val dentist = reminder(anna, "Dentist", daysFromNow(2))
        val pills = reminder(anna, "Pills", daysFromNow(-3), ReminderPeriod.EveryDay)
        reminder(anna, "Vitamins", daysFromNow(-1), ReminderPeriod.EveryDay)
        reminder(bob, "Bob's", daysFromNow(1))
        val a = Lists.startMain()
        Lists.nav(a, R.id.navigation_reminders)
        // The asserted order matches the reminders' start dates, earliest first. Bob's reminder is
        // not listed.
        assertEquals(listOf("Pills", "Vitamins", "Dentist"), rows(a).map { it.substringBefore("/") })

        Lists.row(a, "Dentist").performClick()
        val open = started(a)
        assertEquals(EditReminderActivity::class.java.name, open.component!!.className)
        assertEquals(dentist.id, open.getLongExtra("entity_id", -1))

        // Finishing asks for confirmation. Once confirmed, the reminder is still stored, with
        // status Completed.
        Lists.click(a, "Vitamins", R.id.reminder_finish)
        Lists.dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(ReminderStatus.Completed, db.getSortedRemindersForCurrentProfile().first { it.text == "Vitamins" }.status)

        Lists.click(a, "Dentist", R.id.reminder_delete)
        // Deleting also asks for confirmation, then removes the reminder from the database. Two
        // rows remain.
        Lists.dialogButton(DialogInterface.BUTTON_POSITIVE)
        assertNull(db[Reminder::class, dentist.id])
        assertEquals(2, rows(a).size)

        // The history button opens a list fragment showing only that reminder's occurrences.
        Lists.click(a, "Pills", R.id.reminder_history)
        assertTrue(Lists.top(a) is BaseListFragment)
        assertTrue(rows(a).any { it.startsWith("Pills") })
        assertTrue(rows(a).none { it.startsWith("Vitamins") })
    }

    @Test
    fun categoriesListShowsTreeAndOpensEditor() {
        Lists.profiles("Anna")
        // "Other" is one of the categories the database already holds.
        val other = db.categories.first { it.name == "Other" }
        db.create(Category("Gifts", parent = other, position = 5), Category::class)
        val a = Lists.startMain()
        Lists.nav(a, R.id.navigation_menu)
        Lists.clickText(a, a.getString(R.string.navigation_menu_categories))
        assertTrue(Lists.top(a) is CategoryListFragment)
        // A child category is listed after its parent and indented with two tabs.
        assertEquals(listOf("Housing and utilities", "Mobile phone", "Other", "\t\tGifts"), rows(a))
        Lists.menu(a, R.id.edit_add)
        val add = started(a)
        assertEquals(EditCategoryActivity::class.java.name, add.component!!.className)
        // Adding passes no entity, unlike editing below.
        assertNull(add.getSerializableExtra("entity"))
        Lists.row(a, "Mobile phone").performClick()
        assertEquals("Mobile phone", (started(a).getSerializableExtra("entity") as Category).name)
    }

    @Test
    fun profilesListReordersOpensAndLimitsAdding() {
        val (anna, bob) = Lists.profiles("Anna", "Bob")
        val a = Lists.startMain()
        Lists.nav(a, R.id.navigation_menu)
        Lists.clickText(a, a.getString(R.string.navigation_menu_profiles))
        assertTrue(Lists.top(a) is ProfilesFragment)
        assertEquals(listOf("Anna", "Bob"), rows(a))

        Lists.row(a, "Bob").performClick()
        val open = started(a)
        assertEquals(EditProfileActivity::class.java.name, open.component!!.className)
        assertEquals(bob.id, (open.getSerializableExtra("entity") as Profile).id)

        // Dragging Anna down one row swaps the two profiles, on screen and in storage.
        Lists.drag(a, "Anna", R.id.profile_drag, 1)
        assertEquals(listOf("Bob", "Anna"), rows(a))
        assertEquals(listOf("Bob", "Anna"), db.profiles.map { it.name })

        // Without the purchased flag, adding a profile starts nothing and shows the pro-feature
        // warning instead.
        Lists.menu(a, R.id.edit_add_profile)
        assertNull(started(a))
        assertTrue(Lists.texts(a.window.decorView).contains(a.getString(R.string.warning_pro_feature)))
        AppPreferences.putBoolean2(a, a.getString(R.string.key_purchased), true)
        Lists.menu(a, R.id.edit_add_profile)
        assertEquals(EditProfileActivity::class.java.name, started(a).component!!.className)
    }
}
