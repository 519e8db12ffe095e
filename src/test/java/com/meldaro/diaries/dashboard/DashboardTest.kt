/*
 * Drives MainActivity's dashboard against a seeded database. It holds a daily reminder "Pills"
 * from tomorrow at 10:00, events in the scheduled, missed, dateless and completed states, two
 * notes and the default widgets. Each card is turned into the text "title: row, row", so a whole
 * dashboard compares as one list of strings. reload tears the activity down and starts a new one,
 * which proves a change was stored and not only shown. seed makes background loads run inline, and
 * idle moves the paused main looper on. The 4000dp-tall screen lets every card and row be laid out
 * at once, because cards and rows read only children that are laid out.
 */
package com.meldaro.diaries.dashboard

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.dashboard.factories.WidgetsLoader
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.history.filter.HistoryFilterFragment
import com.meldaro.diaries.navigation.list.NotesListFragment
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.purchase.PurchaseFragment
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.ui.activities.notes.NoteActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.addsheet.AddWidgetSheet
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes.WidgetNotes
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.config.EventsListConfigurator
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.dashboard.widgets.options.ItemCountOption
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetPeriod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The dashboard through MainActivity, with a profile, a daily reminder, events and notes stored. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h4000dp")
class DashboardTest {
    /**
     * A getter, so every use reads HelperFactory.helper as it is at that moment.
     */
    private val db get() = HelperFactory.helper
    private lateinit var profile: Profile
    private lateinit var reminder: Reminder
    /**
     * Rows follow time order: Pills at day+1 10:00, Dentist at day+2 9:00, Pills at day+2 10:00,
     * Phone bill at day+3 9:00, then Pills at day+3 10:00.
     */
    private val upcoming = "Upcoming events / Week: Pills, Dentist, Pills, Phone bill, Pills"
    /**
     * Tasks lists only the dateless Buy milk. Notes puts the newer Ideas before Recipe, and
     * reloadsOnTheProlongedBroadcastAndOnResume shows the same newest-first order.
     */
    private val defaults = listOf(upcoming, "Tasks: Buy milk", "Notes: Ideas, Recipe", "+")

    /**
     * The date offset days from today at hour:minute, with seconds and milliseconds set to zero so
     * it equals the stored times. For example, day(2, 11, 30) is the day after tomorrow at 11:30.
     */
    private fun day(offset: Int, hour: Int, minute: Int = 0): Date = Calendar.getInstance().apply {
        add(Calendar.DATE, offset); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

    /**
     * Stores an event for the seeded profile. Its category is looked up by id, and that id is -1
     * unless one is given.
     */
    private fun event(text: String, status: EventStatus, schedule: Date?, completed: Date? = null, category: Long = -1) =
        Event(db[Category::class, category], null, profile, status, text, schedule, completed).also { db.create(it, Event::class) }

    @Before
    fun seed() {
        // Every AsyncTask runs straight away on the thread that starts it, so loads are done by
        // the next idle.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        HistoryAdapter.filter.reset() // shared by the screens, kept across tests
        val ctx = RuntimeEnvironment.getApplication()
        profile = Profile("Anna").also { db.create(it, Profile::class) }
        AppPreferences.setCurrentProfileId(ctx, profile.id)
        AppPreferences.setTutorialShown(ctx)
        // The reminder gets its first occurrence before it is stored. updateEventTimes is called
        // only after create.
        reminder = Reminder(profile = profile, text = "Pills", startDate = day(1, 10), reminderPeriod = ReminderPeriod.EveryDay)
        reminder.addEventTimes(listOf(EventTime(reminder, day(1, 10))))
        db.create(reminder, Reminder::class)
        reminder.updateEventTimes()
        // Dentist and Phone bill share category 13, which
        // configuredCategoryPeriodCountAndColourSurviveAReload filters on.
        event("Dentist", EventStatus.Scheduled, day(2, 9), category = 13)
        event("Phone bill", EventStatus.Scheduled, day(3, 9), category = 13)
        // Call bank was missed yesterday, Buy milk is the only dateless task, and Paid rent was
        // completed two days ago.
        event("Call bank", EventStatus.Missed, day(-1, 9))
        event("Buy milk", EventStatus.WithoutDate, null)
        event("Paid rent", EventStatus.Completed, day(-2, 9), day(-2, 9))
        db.create(Note("Recipe", "Soup", profile = profile), Note::class)
        db.create(Note("Ideas", "Garden", profile = profile), Note::class)
        // Stores the three default widgets: upcoming events, tasks and notes.
        db.createDefaultWidgetsToDashboard()
    }

    /**
     * Moves the looper clock on by ms and runs every task that falls due. With 0 it runs only what
     * is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun start(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().visible().also { idle() }

    /**
     * A full teardown before a new start, so whatever the new activity shows came from the
     * database.
     */
    private fun reload(c: ActivityController<MainActivity>): MainActivity {
        c.pause().stop().destroy()
        return start().get()
    }

    private fun click(v: View) { v.performClick(); idle() }

    /**
     * Returns only the cards the RecyclerView has laid out, in their on-screen order.
     */
    private fun cards(a: MainActivity) = a.findViewById<RecyclerView>(R.id.main_dashboard)!!.let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    private fun rows(card: View) = card.findViewById<RecyclerView>(R.id.list_in_widget).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }

    /**
     * Event rows carry event_text and note rows carry note_title. Whichever is found first is
     * used.
     */
    private fun text(row: View) = (row.findViewById<TextView>(R.id.event_text) ?: row.findViewById(R.id.note_title)).text.toString()

    /** Each widget as "title: row, row", the add card as "+". */
    private fun widgets(a: MainActivity) = cards(a).map { card ->
        card.findViewById<TextView>(R.id.widget_title)?.let { it.text.toString() + ": " + rows(card).joinToString(", ") { r -> text(r) } } ?: "+"
    }

    /**
     * Matches by title prefix, so "Upcoming" finds "Upcoming events / Week". A card without
     * widget_title matches only when the title is "+".
     */
    private fun card(a: MainActivity, title: String) = cards(a).first { it.findViewById<TextView>(R.id.widget_title)?.text?.startsWith(title) ?: (title == "+") }

    private fun row(a: MainActivity, title: String, text: String) = rows(card(a, title)).first { text(it) == text }

    /**
     * single() fails the test unless exactly one fragment of that type is attached.
     */
    private inline fun <reified T : Fragment> shown(a: MainActivity) = a.supportFragmentManager.fragments.filterIsInstance<T>().single()

    private fun top(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Exactly one stored event must have the text. Pills is stored as an event only once an
     * occurrence is ticked.
     */
    private fun stored(text: String) = db.getAll(Event::class).single { it.text == text }

    @Test
    fun showsTheDefaultWidgetsWithTheirRows() {
        assertEquals(defaults, widgets(start().get()))
    }

    @Test
    fun reloadsOnTheProlongedBroadcastAndOnResume() {
        val c = start()
        val a = c.get()
        db.create(Note("Plans", profile = profile), Note::class)
        // The broadcast alone must reload the notes, putting the new Plans first.
        a.sendBroadcast(Intent("com.meldaro.diaries.bills.ACTION_PROLONGED"))
        idle()
        assertEquals("Notes: Plans, Ideas, Recipe", widgets(a)[2])
        db.create(Note("Trips", profile = profile), Note::class)
        // Pausing and resuming must also reload, putting Trips first.
        c.pause().resume()
        idle()
        assertEquals("Notes: Trips, Plans, Ideas, Recipe", widgets(a)[2])
        // a load that ends after the screen is gone is dropped
        val pending = mutableListOf<Runnable>()
        // From here on, loads are held. The activity is destroyed before they run, and running
        // them afterwards must not throw.
        ShadowPausedAsyncTask.overrideExecutor { pending += it }
        a.sendBroadcast(Intent("com.meldaro.diaries.bills.ACTION_PROLONGED"))
        idle()
        c.pause().stop().destroy()
        pending.forEach { it.run() }
        idle()
    }

    @Test
    fun addsAWidgetThroughTheSheetAndTheConfigurator() {
        val c = start()
        val a = c.get()
        // The "+" card opens AddWidgetSheet, whose list must offer the five widget types in this
        // order.
        click(card(a, "+"))
        val list = shown<AddWidgetSheet>(a).dialog!!.findViewById<RecyclerView>(R.id.entity_recycler)
        val types = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("Upcoming events", "Missed events", "Tasks", "Completed events", "Notes"),
            types.map { it.findViewById<TextView>(R.id.list_text).text.toString() })
        // Index 1 is Missed events. For a new widget, the configurator's save button reads "Add".
        click(types[1])
        val save = shown<EventsListConfigurator>(a).requireView().findViewById<Button>(R.id.widget_configurator_save)
        assertEquals("Add", save.text.toString())
        click(save)
        assertTrue(a.supportFragmentManager.fragments.none { it is AddWidgetSheet || it is EventsListConfigurator })
        // The new widget goes after the existing ones but before the add card, in the view and
        // after a reload alike.
        val expected = defaults.dropLast(1) + "Missed events: Call bank" + "+"
        assertEquals(expected, widgets(a))
        assertEquals(expected, widgets(reload(c)))
    }

    @Test
    fun configuredCategoryPeriodCountAndColourSurviveAReload() {
        val c = start()
        val a = c.get()
        click(card(a, "Upcoming").findViewById(R.id.widget_configuration_menu))
        val v = shown<EventsListConfigurator>(a).requireView()
        // Selects the position whose item id is 13, which is not position 13.
        v.findViewById<Spinner>(R.id.widget_categories).apply { setSelection((0 until adapter.count).first { adapter.getItemId(it) == 13L }) }
        // The spinner positions are taken to follow the enum ordinals.
        v.findViewById<Spinner>(R.id.widget_periods).setSelection(WidgetPeriod.Month.ordinal)
        v.findViewById<Spinner>(R.id.widget_limits).setSelection(ItemCountOption.One.ordinal)
        // Taps the fifth colour swatch, whose stored value the last check compares.
        click(v.findViewById<RecyclerView>(R.id.widget_colors).getChildAt(4))
        click(v.findViewById(R.id.widget_configurator_save))
        // The title shows the chosen category and Month. The One limit leaves a single row:
        // Dentist, the earliest event in category 13.
        val expected = "Upcoming events: Mobile phone / Month: Dentist"
        assertEquals(expected, widgets(a)[0])
        assertEquals(expected, widgets(reload(c))[0])
        // Reads the stored widgets directly. The first is the upcoming one, with category 13,
        // count 1 and the chosen colour string.
        val widget = WidgetsLoader.loadWidgets()[0] as EventsWidgetData
        assertEquals(listOf(13L, 1L, "#3F51B5"), listOf(widget.category, widget.count, widget.widgetColor))
    }

    @Test
    fun removesAWidget() {
        val c = start()
        val a = c.get()
        click(card(a, "Tasks").findViewById(R.id.widget_configuration_menu))
        val v = shown<EventsListConfigurator>(a).requireView()
        // The Tasks configurator hides the period option.
        assertEquals(View.GONE, v.findViewById<View>(R.id.widget_config_periods).visibility)
        click(v.findViewById(R.id.widget_configurator_remove))
        // Only Tasks goes, and the other cards keep their order.
        val expected = listOf(defaults[0], defaults[2], "+")
        assertEquals(expected, widgets(a))
        assertEquals(expected, widgets(reload(c)))
    }

    /** Long-presses card [from] and drags it by [dy] pixels, in small steps as a finger does. */
    private fun drag(a: MainActivity, from: Int, dy: Int) {
        val list = a.findViewById<RecyclerView>(R.id.main_dashboard)!!
        val v = list.getChildAt(from)
        val x = v.left + v.width / 2f
        val y = v.top + v.height / 2f
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Float) =
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, at, 0))
        send(MotionEvent.ACTION_DOWN, y)
        idle(1000)
        // Integer division: if |dy| is under 10 there are no moves, and the finger lifts straight
        // away.
        val steps = Math.abs(dy) / 10
        for (i in 1..steps) { send(MotionEvent.ACTION_MOVE, y + dy * i / steps); idle(20) }
        send(MotionEvent.ACTION_UP, y + dy)
        idle(1000)
    }

    @Test
    fun dragReordersWidgetsSavesPositionsAndKeepsTheAddCardLast() {
        val c = start()
        val a = c.get()
        var cs = cards(a)
        // Drags Notes (card 2) to 10 px above the top of Tasks (card 1), so it passes Tasks.
        drag(a, 2, cs[1].top - cs[2].top - 10)
        cs = cards(a)
        // Drags Upcoming (card 0) down past the add card's bottom plus half a card. The add card
        // must still end up last.
        drag(a, 0, cs[3].bottom - cs[0].bottom + cs[0].height / 2 + 10)
        val expected = listOf("Notes", "Tasks", "Upcoming events / Week", "+")
        assertEquals(expected, widgets(a).map { it.substringBefore(":") })
        assertEquals(expected, widgets(reload(c)).map { it.substringBefore(":") })
        // Only the three real widgets are stored, and the add card is not one of them.
        assertEquals(3L, db.sizeOf(Widget::class))
    }

    @Test
    fun unpaidTheSixthWidgetOpensThePurchaseScreen() {
        // Two more notes widgets make five, so the next one would be the sixth.
        repeat(2) { db.saveWidget(WidgetNotes()) }
        val a = start().get()
        click(card(a, "+"))
        // Unpaid, tapping "+" puts the purchase screen on top and opens no sheet.
        assertTrue(top(a) is PurchaseFragment)
        assertTrue(a.supportFragmentManager.fragments.none { it is AddWidgetSheet })
        // With the purchased flag set, the same tap opens the sheet.
        AppPreferences.putBoolean2(a, a.getString(R.string.key_purchased), true)
        click(card(a, "+"))
        shown<AddWidgetSheet>(a)
    }

    @Test
    fun eventsWidgetsShowTheirGroupAndATickMovesTheRow() {
        // Adds a Missed and a Completed widget, which come after the defaults and before the add
        // card.
        db.saveWidget(EventsWidgetData().apply { setEventsType(EventsGroup.Missed) })
        db.saveWidget(EventsWidgetData().apply { setEventsType(EventsGroup.Completed) })
        val a = start().get()
        assertEquals(defaults.dropLast(1) + "Missed events: Call bank" + "Completed events: Paid rent" + "+", widgets(a))
        // Ticking Call bank moves it from Missed to the end of Completed, and it is stored as
        // Completed.
        click(row(a, "Missed", "Call bank").findViewById(R.id.event_checkbox))
        assertEquals(listOf("Missed events: ", "Completed events: Paid rent, Call bank"), widgets(a).subList(3, 5))
        assertEquals(EventStatus.Completed, stored("Call bank").status)
        // a reminder's occurrence is stored when it is ticked, and leaves the upcoming list
        click(row(a, "Upcoming", "Pills").findViewById(R.id.event_checkbox))
        assertEquals("Upcoming events / Week: Dentist, Pills, Phone bill, Pills, Pills", widgets(a)[0])
        assertEquals(listOf(reminder.id, day(1, 10)), stored("Pills").let { listOf(it.reminder!!.id, it.originalTime) })
    }

    @Test
    fun eventRowsOpenDeferAndDelete() {
        val a = start().get()
        // A reminder row opens EditReminderActivity with the reminder's id in "entity_id". A task
        // row opens EditEventActivity.
        click(row(a, "Upcoming", "Pills"))
        val open = shadowOf(a).nextStartedActivity
        assertEquals(EditReminderActivity::class.java.name, open.component!!.className)
        assertEquals(reminder.id, open.getLongExtra("entity_id", -1))
        click(row(a, "Tasks", "Buy milk"))
        assertEquals(EditEventActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        click(row(a, "Upcoming", "Dentist").findViewById(R.id.event_time))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(11, 30); getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        idle()
        assertEquals(listOf(EventStatus.Deferred, day(2, 11, 30)), stored("Dentist").let { listOf(it.status, it.schedule) })
        assertEquals("Upcoming events / Week: Pills, Pills, Dentist, Phone bill, Pills", widgets(a)[0])

        click(row(a, "Upcoming", "Dentist").findViewById(R.id.event_time))
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        // The delete icon removes Buy milk, which leaves the Tasks widget with no rows.
        click(row(a, "Tasks", "Buy milk").findViewById(R.id.event_delete))
        assertTrue(db.getAll(Event::class).none { it.text == "Dentist" || it.text == "Buy milk" })
        assertEquals(listOf("Upcoming events / Week: Pills, Pills, Phone bill, Pills, Pills", "Tasks: "), widgets(a).take(2))
    }

    @Test
    fun showMoreOpensTheTasksTabOrTheHistoryFromToday() {
        val a = start().get()
        // Tasks' first support action must show TasksListFragment.
        click(card(a, "Tasks").findViewById(R.id.widget_first_support_action))
        assertTrue(top(a) is TasksListFragment)
        click(card(a, "Upcoming").findViewById(R.id.widget_first_support_action))
        // Upcoming's first support action opens the history with the shared filter set.
        assertTrue(top(a) is HistoryFilterFragment)
        // The filter covers the future only, from today at midnight with no end, for the current
        // profile.
        HistoryAdapter.filter.let { assertEquals(listOf(false, true, day(0, 0), null, listOf(profile.id)), listOf(it.past, it.future, it.from, it.to, it.profileIds)) }
    }

    @Test
    fun notesWidgetOpensANoteAddsOneAndShowsTheNotesTab() {
        val a = start().get()
        // A note row opens NoteActivity with that note's id as its extra.
        click(row(a, "Notes", "Ideas"))
        val open = shadowOf(a).nextStartedActivity
        assertEquals(NoteActivity::class.java.name, open.component!!.className)
        assertEquals(db.getAll(Note::class).single { it.title == "Ideas" }.id, open.getLongExtra("com.meldaro.diaries.note_id", -1))
        click(card(a, "Notes").findViewById(R.id.widget_second_support_action))
        assertEquals(EditNoteActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The notes tab opens as a fragment, so no further activity may be started.
        click(card(a, "Notes").findViewById(R.id.widget_first_support_action))
        assertTrue(top(a) is NotesListFragment)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
