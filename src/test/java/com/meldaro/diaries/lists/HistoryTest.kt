/*
 * Robolectric tests for the history screen of MainActivity. Each test seeds profiles, reminders
 * and events through Lists, then starts the app and opens the history from the menu tab. It then
 * reads the rows grouped under each day's header, checking their order, the filters, paging, and
 * what clicks, ticks and time-picker actions do. The filter lives on HistoryAdapter and is shared
 * across tests, so it is reset after each one. Profiles must be seeded before startMain, and
 * openHistory must run before any day rows are read.
 */
package com.meldaro.diaries.lists

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.lists.Lists.db
import com.meldaro.diaries.lists.Lists.rows
import com.meldaro.diaries.lists.Lists.started
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.util.DateHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class HistoryTest {

    /**
     * The filter is reached through HistoryAdapter itself rather than an adapter instance, so it
     * outlives the activity. Without this reset, a profile, category or date filter set by one
     * test would hide rows in the next.
     */
    @After
    fun clearFilter() = HistoryAdapter.filter.reset()

    /**
     * Returns today shifted by offset days, at hour:00:00.000 local time. For example, day(-1, 18)
     * is yesterday at exactly 18:00. Zeroing the seconds and milliseconds lets these Dates be
     * compared with equals, as in the filter.startDate and originalTime checks.
     */
    private fun day(offset: Int, hour: Int = 9): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, offset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Returns the header text shown above a day, which includes the year. dayViews finds where a
     * day starts by looking for the row whose only text equals this.
     */
    private fun header(d: Date) = DateHelper.formatDateWithYear(Lists.ctx, d)

    /**
     * Stores an every-day reminder together with its EventTime at start's time of day. The history
     * then lists one occurrence per day from start onward, as the day -2 and day -1 checks show.
     */
    private fun daily(p: Profile, text: String, start: Date, category: Category? = null) =
        Reminder(category, p, text, start, reminderPeriod = ReminderPeriod.EveryDay).also {
            db.create(it, Reminder::class)
            db.create(EventTime(it, start), EventTime::class)
        }

    /**
     * Creates a completed event whose schedule and completion time are both at, so it is listed
     * under that day.
     */
    private fun done(p: Profile, text: String, at: Date, category: Category? = null) =
        Event(category, profile = p, status = EventStatus.Completed, text = text, schedule = at, completed = at).also { db.create(it, Event::class) }

    /** Opens the history from the menu tab, as the user does, and waits for the filter panel. */
    private fun openHistory(a: MainActivity) {
        // The history entry is a row on the menu screen, so that tab must be shown first.
        Lists.nav(a, R.id.navigation_menu)
        Lists.clickText(a, a.getString(R.string.navigation_history))
        // The history screen may only appear after posted work has run. This polls up to 200
        // times, 10 ms apart, idling the looper each time. It does not fail when the panel never
        // appears, so a later findViewById will.
        repeat(200) { if (a.findViewById<View>(R.id.filter_layout) == null) { Thread.sleep(10); Lists.idle() } }
        // Lays out the screen so the filter panel and the list have sizes and their views can be
        // clicked.
        layout(a)
    }

    private fun layout(a: MainActivity) {
        val d = a.window.decorView
        // Gives the whole window a fixed 480×800 size and lays it out, so the filter panel's views
        // get real bounds. Lists.idle then runs any work that the layout pass posted.
        d.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        d.layout(0, 0, 480, 800)
        Lists.idle()
    }

    /** The row views under the day's header, up to the next header (the list is scrolled to the day). */
    private fun dayViews(a: MainActivity, d: Date): List<View> {
        val r = Lists.recycler(a)
        val adapter = r.adapter as HistoryAdapter
        // Sections are looked up by the year-less formatDate key, while header() uses the form
        // with the year. A day that has no section, or whose section is not visible, yields no
        // rows.
        val section = adapter.getSection(DateHelper.formatDate(d))
        if (section == null || !section.isVisible()) return emptyList()
        (r.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(adapter.getSectionPosition(section), 0)
        // Finishes pending add and remove animations, so rows that were just removed are not still
        // attached as children.
        r.itemAnimator?.endAnimations()
        // Measures and lays out the list again at 480×2000, which binds the rows for the position
        // just scrolled to.
        Lists.recycler(a)
        val views = (0 until r.childCount).map { r.getChildAt(it) }
        // Drops every child up to and including the header. If the header is not found,
        // indexOfFirst gives -1, so nothing is dropped. It then stops at the next view that has an
        // item_main_header.
        return views.drop(views.indexOfFirst { Lists.texts(it) == listOf(header(d)) } + 1).takeWhile { it.findViewById<View>(R.id.item_main_header) == null }
    }

    /**
     * Each row becomes its texts joined by "/", for example "Pills/9:00 AM/Anna". Rows with no
     * text are left out.
     */
    private fun dayRows(a: MainActivity, d: Date) = dayViews(a, d).map { Lists.texts(it).joinToString("/") }.filter { it.isNotEmpty() }

    /**
     * Throws NoSuchElementException when no row under that day starts with text.
     */
    private fun rowUnder(a: MainActivity, d: Date, text: String) = dayViews(a, d).first { Lists.texts(it).firstOrNull() == text }

    private fun scrollToEnd(a: MainActivity) {
        val r = Lists.recycler(a)
        // Showing the last item makes the list load its next page. The following re-layout and
        // idle let that page post back.
        r.scrollToPosition(r.adapter!!.itemCount - 1)
        Lists.recycler(a)
        Lists.idle()
    }

    @Test
    fun historyShowsDaysAddsAndActsOnRows() {
        // Bob is created so that there are two profiles. Anna is the current one.
        val (anna, _) = Lists.profiles("Anna", "Bob")
        done(anna, "Paid bills", day(-2, 15))
        val pills = daily(anna, "Pills", day(-2))
        Event(profile = anna, status = EventStatus.Scheduled, text = "Visit", schedule = day(1, 11)).also { db.create(it, Event::class) }
        val a = Lists.startMain()
        openHistory(a)
        // Within a day, rows are in ascending time order: the 9:00 reminder occurrence comes
        // before the 15:00 completed event.
        assertEquals(listOf("Pills/9:00 AM/Anna", "Paid bills/3:00 PM/Anna"), dayRows(a, day(-2)))
        assertEquals(listOf("Pills/9:00 AM/Anna"), dayRows(a, day(-1)))

        // The history's add button starts the event editor. Its intent is then replayed in a real
        // EditEventActivity, which saves the new text.
        Lists.top(a).requireView().findViewById<View>(R.id.fab_history)!!.performClick()
        val add = started(a)
        assertEquals(EditEventActivity::class.java.name, add.component!!.className)
        // the event added there shows as soon as the editor closes and the main screen resumes
        val editor = Robolectric.buildActivity(EditEventActivity::class.java, add).setup().get()
        editor.findViewById<EditText>(R.id.event_edit_text)!!.setText("Bought flowers")
        shadowOf(editor).clickMenuItem(R.id.edit_save)
        // Pausing and resuming the main activity is what makes the history pick up the event just
        // saved.
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(a); callActivityOnResume(a) }
        Lists.idle()
        assertTrue(dayRows(a, Date()).any { it.startsWith("Bought flowers/") })

        rowUnder(a, day(-1), "Pills").performClick()
        // A reminder occurrence opens with the reminder's id under "entity_id", not with a
        // serialized event.
        assertEquals(pills.id, started(a).getLongExtra("entity_id", -1))
        // a dated event of no reminder opens in the event editor
        rowUnder(a, day(1), "Visit").performClick()
        assertEquals("Visit", (started(a).getSerializableExtra("entity") as Event).text)

        // defer yesterday's to 18:30 through its time picker
        rowUnder(a, day(-1), "Pills").findViewById<View>(R.id.event_time)!!.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        Lists.idle()
        // Date(0) asks for the reminder's events from the epoch, so every stored occurrence is
        // searched.
        val deferred = db.getEventsForReminder(pills.id, Date(0)).first { it.status == EventStatus.Deferred }
        // Yesterday at 18:00 plus 30 × 60000 ms gives yesterday at 18:30.
        assertEquals(day(-1, 18).time + 30 * 60000, deferred.schedule!!.time)

        // delete it with the picker's Delete button
        rowUnder(a, day(-1), "Pills").findViewById<View>(R.id.event_time)!!.performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        Lists.idle()
        assertEquals(EventStatus.Deleted, db[Event::class, deferred.id]!!.status)
        // Once the deferred occurrence is deleted, yesterday has no rows left.
        assertEquals(emptyList<String>(), dayRows(a, day(-1)))

        // Back leaves the history and returns to the menu screen, so the filter panel is gone.
        a.onBackPressed()
        Lists.idle()
        assertTrue(Lists.top(a) is NavigationMenuFragment)
        assertNull(a.findViewById<View>(R.id.filter_layout))
    }

    /**
     * Joins every row currently attached with spaces, for contains checks across whatever the list
     * shows.
     */
    private fun texts(a: MainActivity) = rows(a).joinToString(" ")

    @Test
    fun filterByProfileChipsOnlyWithSeveralProfiles() {
        val (anna, bob) = Lists.profiles("Anna", "Bob")
        done(anna, "Anna done", day(-1))
        done(bob, "Bob done", day(-1))
        daily(anna, "Pills", day(-1))
        val a = Lists.startMain()
        openHistory(a)
        // The profile chips are shown only when there is more than one profile; compare the
        // single-profile test below.
        val chips = a.findViewById<RecyclerView>(R.id.filter_profiles)!!
        assertEquals(View.VISIBLE, chips.visibility)
        // Child 1 is the second chip, which holds Bob's profile.
        chips.getChildAt(1).performClick()
        Lists.idle()
        assertEquals(listOf(bob.id), HistoryAdapter.filter.profileIds)
        assertTrue(texts(a).contains("Bob done"))
        // Pills is Anna's reminder, so its occurrence is hidden along with her event.
        assertFalse(texts(a).contains("Anna done") || texts(a).contains("Pills"))
        // Clicking the same chip again removes Bob from the filter, and every profile's rows come
        // back.
        chips.getChildAt(1).performClick()
        Lists.idle()
        assertTrue(texts(a).contains("Anna done") && texts(a).contains("Pills"))
    }

    @Test
    fun filterByCategoryWithChildrenAndByKind() {
        val (anna) = Lists.profiles("Anna")
        // The database already holds categories such as "Mobile phone" and "Other" before any are
        // added here.
        val cats = db.categories
        val phone = cats.first { it.name == "Mobile phone" }
        val other = cats.first { it.name == "Other" }
        val sim = Category("SIM card", parent = phone, position = 3).also { db.create(it, Category::class) }
        done(anna, "Phone bill", day(-1), phone)
        done(anna, "New SIM", day(-1), sim)
        done(anna, "Other thing", day(-1), other)
        daily(anna, "Top up", day(-1), phone)
        daily(anna, "Pills", day(1))
        val a = Lists.startMain()
        openHistory(a)
        assertEquals(View.GONE, a.findViewById<View>(R.id.filter_profiles)!!.visibility)
        val spinner = a.findViewById<Spinner>(R.id.edit_category)!!
        // Selects the spinner entry whose item id equals the phone category's id. Entry positions
        // are not fixed, so they are not relied on.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItemId(it) == phone.id })
        layout(a)
        // Filtering by a category also matches its child category (New SIM) and reminders in that
        // category (Top up). The names are sorted because their order is not under test.
        assertEquals(listOf("New SIM", "Phone bill", "Top up"), dayRows(a, day(-1)).map { it.substringBefore("/") }.sorted())
        assertFalse(texts(a).contains("Other thing") || texts(a).contains("Pills"))

        // Entry 0 clears the category filter; after this, the "Pills" reminder, which has no
        // category, shows again.
        spinner.setSelection(0)
        layout(a)
        // The first click on the events button hides the events, so only reminder occurrences such
        // as Pills remain.
        a.findViewById<View>(R.id.filter_button_events)!!.performClick()
        Lists.idle()
        assertFalse(texts(a).contains("Phone bill"))
        assertTrue(texts(a).contains("Pills"))
        // The second click on the events button brings the events back. Then the reminders button
        // hides the reminder occurrences.
        a.findViewById<View>(R.id.filter_button_events)!!.performClick()
        a.findViewById<View>(R.id.filter_button_reminders)!!.performClick()
        Lists.idle()
        assertTrue(texts(a).contains("Phone bill"))
        assertFalse(texts(a).contains("Pills"))
    }

    @Test
    fun filterByDatesAndReset() {
        val (anna) = Lists.profiles("Anna")
        done(anna, "Early", day(-5))
        done(anna, "Middle", day(-3))
        done(anna, "Late", day(-1))
        val a = Lists.startMain()
        openHistory(a)
        // Opens the date picker behind the given field, sets it to d's calendar date and confirms
        // it.
        fun pick(id: Int, d: Date) {
            a.findViewById<View>(id)!!.performClick()
            val c = Calendar.getInstance().apply { time = d }
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
                getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            }
            Lists.idle()
        }
        pick(R.id.filter_date_from, day(-3, 12))
        pick(R.id.filter_date_to, day(-3, 12))
        // Both ends are picked at noon, but the stored start is the day's midnight.
        assertEquals(day(-3, 0), HistoryAdapter.filter.startDate)
        // With from and to on the same day, the only rows shown are that day's header followed by
        // Middle.
        assertEquals(listOf("Middle"), rows(a).drop(1).map { it.substringBefore("/") })
        assertEquals(header(day(-3)), rows(a)[0])
        // The reset action is visible only while a filter is set.
        assertTrue(a.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.filter_reset).isVisible)

        Lists.menu(a, R.id.filter_reset)
        assertFalse(HistoryAdapter.filter.isFiltered())
        // After the reset, the from field shows the "not set" text again.
        assertEquals(a.getString(R.string.main_list_filter_not_set), a.findViewById<TextView>(R.id.filter_date_from)!!.text.toString())
        assertTrue(texts(a).contains("Early") && texts(a).contains("Late"))
        assertFalse(a.findViewById<Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.filter_reset).isVisible)
    }

    @Test
    fun nextPageSkipsOnlyTheRemindersThatFailTheFilter() {
        val (anna, bob) = Lists.profiles("Anna", "Bob")
        // The reminders start 40 days ago, so the history's older days are reached only by loading
        // more pages.
        daily(anna, "Pills", day(-40))
        daily(bob, "Walk", day(-40))
        val a = Lists.startMain()
        openHistory(a)
        // the shared filter is narrowed in place (as the dashboard does) before the next page loads
        HistoryAdapter.filter.profileIds.add(bob.id)
        scrollToEnd(a)
        // On that older day, only Bob's occurrence is shown, so the page load applied the narrowed
        // filter to each reminder.
        assertEquals(listOf("Walk/9:00 AM/Bob"), dayRows(a, day(-25)))
    }

    @Test
    fun untickedEventGoesBackToTheDayOfItsOwnReminder() {
        val (anna) = Lists.profiles("Anna")
        val pills = daily(anna, "Pills", day(-2))
        // Vitamins at 8:00 comes before Pills at 9:00 on the same day.
        daily(anna, "Vitamins", day(-2, 8))
        val a = Lists.startMain()
        openHistory(a)
        assertEquals(listOf("Vitamins", "Pills"), dayRows(a, day(-1)).map { it.substringBefore("/") })
        // a ticked occurrence is stored as completed and shown under today
        rowUnder(a, day(-1), "Pills").findViewById<View>(R.id.event_checkbox)!!.performClick()
        Lists.idle()
        // The completed occurrence keeps originalTime at its own day, yesterday at 9:00, even
        // though it is shown under today.
        assertEquals(EventStatus.Completed, db.getEventsForReminder(pills.id, Date(0)).single { it.originalTime == day(-1) }.status)
        assertEquals(listOf("Vitamins"), dayRows(a, day(-1)).map { it.substringBefore("/") })
        assertTrue(dayRows(a, day(0)).any { it.startsWith("Pills") })
        // The only ticked checkbox under today belongs to the Pills that was just completed.
        // Clicking it unticks it.
        dayViews(a, day(0)).map { it.findViewById<CheckBox>(R.id.event_checkbox)!! }.single { it.isChecked }.performClick()
        Lists.idle()
        // back in its day's place, in the ascending order of the history
        assertEquals(listOf("Vitamins", "Pills"), dayRows(a, day(-1)).map { it.substringBefore("/") })
    }

    @Test
    fun nextPageStartsAtTheStartOfItsFirstDay() {
        val (anna) = Lists.profiles("Anna")
        // Adds 31 completed events at 9:00, from day -60 to day -30. "Day 30" lands on day -30.
        for (i in 0..30) done(anna, "Day $i", day(i - 60))
        // Adds a second event on day -30, at an earlier hour.
        done(anna, "Early", day(-30, 8))
        val a = Lists.startMain()
        openHistory(a)
        // Day -30 is not shown until another page is loaded.
        assertFalse(texts(a).contains("Day 30"))
        scrollToEnd(a)
        // After loading, both of day -30's events are present in time order, so the page did not
        // start partway through that day.
        assertEquals(listOf("Early", "Day 30"), dayRows(a, day(-30)).map { it.substringBefore("/") })
    }
}
