/*
 * Robolectric tests start MainActivity with two profiles seeded beside the install's own profile
 * and the tutorial marked shown, then check what the main screen shows and where its tabs, FAB
 * menu, carousel, spinner and launch intents lead. Each test builds the activity through start,
 * which sets it up, makes it visible and drains the main looper. The helpers then read the
 * fragment in the container, find views by id and collect the visible texts of a view tree. The
 * seed runs background tasks inline and resets the history filter before any activity exists.
 * Editors opened for a result are built as separate activities, and their result is fed back to
 * the main activity by hand.
 */
package com.meldaro.diaries.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.fragments.SettingsFragment
import com.meldaro.diaries.history.filter.HistoryFilterFragment
import com.meldaro.diaries.history.filter.MainDashboardFragment
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.navigation.list.NotesListFragment
import com.meldaro.diaries.navigation.list.RemindersListFragment
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.util.DateHelper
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
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

/** The main screen with data present (a profile or two), so the tutorial branch is not taken. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the helper is looked up from HelperFactory on every use rather than kept from
     * construction.
     */
    private val db get() = HelperFactory.helper
    private lateinit var anna: Profile
    private lateinit var ben: Profile
    /**
     * Only assigned by start, so a helper used before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var a: MainActivity

    @Before
    fun seed() {
        // Each AsyncTask body runs at once on the calling thread, so loads done that way are
        // finished before the assertions that follow.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        HistoryAdapter.filter.reset() // shared by the screens, kept across tests
        // Registering Picasso's provider gives Picasso the context it needs, so screens that load
        // images can be built under Robolectric.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The position values order the two profiles, and the id that create stores in each object
        // is read below to choose the current profile.
        anna = Profile("Anna", position = 0).also { db.create(it, Profile::class) }
        ben = Profile("Ben", position = 1).also { db.create(it, Profile::class) }
        // The install's own profile and two more; the tutorial is marked shown
        AppPreferences.setTutorialShown(app)
        // The first seeded profile becomes the current one, so the lists open filtered to it.
        AppPreferences.setCurrentProfileId(app, anna.id)
    }

    private fun start(intent: Intent? = null) {
        // setup() runs the create-to-resume lifecycle, and visible() attaches the window so views
        // take clicks and layout. The idle() afterwards runs work the activity posted while
        // starting.
        a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().visible().get()
        idle()
    }

    /**
     * Three rounds of 500 ms each, 1.5 s of looper time in all, so delayed posts such as a
     * settling carousel scroll run, and so do posts queued by those posts.
     */
    private fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) }

    /**
     * The !! fails the test at once when the container holds no fragment.
     */
    private fun top(): Fragment = a.supportFragmentManager.findFragmentById(R.id.container)!!

    private fun <T : View> v(id: Int): T = a.findViewById<T>(id)!!

    private fun selectedTab() = v<BottomNavigationView>(R.id.navigation).selectedItemId

    /**
     * Collects text depth first, and a hidden view hides its whole subtree. Every TextView
     * subclass counts, and blank text is dropped. For example, a visible group with a visible "A",
     * a gone "B" and an empty label yields ["A"].
     */
    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** What the top screen's list shows, laid out tall enough for every row. */
    private fun shown(listId: Int): List<String> {
        // A RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand before it is read.
        val r = top().requireView().findViewById<RecyclerView>(listId)!!
        // Both sizes are EXACTLY, 480 by 3000 px, so only rows that fit in those 3000 px are bound
        // and read.
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        r.layout(0, 0, 480, 3000)
        return texts(r)
    }

    @Test
    fun startShowsDashboardWithNavigationCarouselAndFabMenu() {
        start()
        assertFalse(a.isFinishing)
        assertTrue(top() is MainDashboardFragment)
        // The dashboard is the root screen and is never put on the back stack.
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertEquals(R.id.navigation_main, selectedTab())
        assertEquals(5, v<BottomNavigationView>(R.id.navigation).menu.size())
        // "All" comes first when there is more than one profile
        val carousel = v<RecyclerView>(R.id.profile_switcher)
        // Compared as a set, so the carousel's order does not matter here. The item count on the
        // next line also rules out duplicates.
        assertEquals(setOf("All", "My profile", "Anna", "Ben"), texts(carousel).toSet())
        assertEquals(4, carousel.adapter!!.itemCount)
        assertEquals(View.VISIBLE, v<View>(R.id.main_fab_menu).visibility)
    }

    @Test
    fun aProfileAddedInTheEditorShowsInTheCarousel() {
        // As after Skip: the install's own profile alone, so another may be added unpaid
        db.deleteProfile(anna); db.deleteProfile(ben)
        // The stored current id still points at a deleted profile, so the remaining one is made
        // current before starting.
        AppPreferences.setCurrentProfileId(app, db.firstProfile!!.id)
        start()
        // With one profile the carousel has no "All" item.
        assertEquals(listOf("My profile"), texts(v(R.id.profile_switcher)))
        assertTrue(shadowOf(a).clickMenuItem(R.id.edit_add_profile))
        // The intent the editor was started with is reused both to build the editor and as the key
        // for the returned result.
        val started = shadowOf(a).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(EditProfileActivity::class.java, started.intent).setup().visible().get()
        editor.findViewById<EditText>(R.id.tutorial_profile_name)!!.setText("Carl")
        shadowOf(editor).clickMenuItem(R.id.edit_save)
        // The editor's own result code goes back to the main activity with no data, as the
        // framework would deliver it.
        shadowOf(a).receiveResult(started.intent, shadowOf(editor).resultCode, null)
        idle()
        assertEquals(setOf("All", "My profile", "Carl"), texts(v(R.id.profile_switcher)).toSet())
    }

    @Test
    fun eachTabOpensItsScreenAndTheHomeTabPopsBack() {
        start()
        // The home tab is left out here and checked after the loop, when it should pop everything.
        val tabs = listOf(R.id.navigation_tasks to TasksListFragment::class, R.id.navigation_notes to NotesListFragment::class,
            R.id.navigation_reminders to RemindersListFragment::class, R.id.navigation_menu to NavigationMenuFragment::class)
        for ((tab, screen) in tabs) {
            v<View>(tab).performClick()
            idle()
            // Compares exact classes, so a subclass of the expected screen would fail.
            assertEquals(screen, top()::class)
            assertEquals(tab, selectedTab())
            // A tab replaces the previous tab's screen instead of stacking on it
            assertEquals(1, a.supportFragmentManager.backStackEntryCount)
            // The FAB menu shows over the lists only, not over the menu
            assertEquals(tab != R.id.navigation_menu, v<View>(R.id.main_fab_menu).visibility == View.VISIBLE)
        }
        // Returning home clears the back stack, so the count drops from 1 to 0.
        v<View>(R.id.navigation_main).performClick()
        idle()
        assertTrue(top() is MainDashboardFragment)
        assertEquals(0, a.supportFragmentManager.backStackEntryCount)
        assertEquals(View.VISIBLE, v<View>(R.id.main_fab_menu).visibility)
    }

    @Test
    fun eachFabItemOpensItsEditor() {
        start()
        // Each entry holds the FAB item, the editor it should start and the expected request code.
        // Task and reminder share one editor and code, and only the "add_task" extra tells them
        // apart.
        val items = listOf(Triple(R.id.fab_create_note, EditNoteActivity::class.java, 106), Triple(R.id.fab_create_task, EditReminderActivity::class.java, 103),
            Triple(R.id.fab_create_reminder, EditReminderActivity::class.java, 103))
        for ((fab, editor, code) in items) {
            // The menu collapses after every item, so it is expanded again on each pass.
            v<View>(R.id.fab_expand_menu_button).performClick()
            idle()
            // The expanded menu sits over a dimmed background
            assertEquals(View.VISIBLE, v<View>(R.id.main_fab_background_layout).visibility)
            v<View>(fab).performClick()
            idle()
            assertEquals(View.GONE, v<View>(R.id.main_fab_background_layout).visibility)
            // Reading the next started activity consumes it, so each pass sees only the one its
            // own click started.
            val started = shadowOf(a).nextStartedActivityForResult
            assertEquals(editor.name, started.intent.component!!.className)
            assertEquals(code, started.requestCode)
            assertEquals(fab == R.id.fab_create_task, started.intent.getBooleanExtra("add_task", false))
            // Only the presence of this extra is checked, not its value.
            assertTrue(started.intent.hasExtra("com.meldaro.diaries.extra_circular_reveal_x"))
        }
    }

    @Test
    fun switchingProfileStoresItAndReloadsTheListeningScreen() {
        db.create(Note("Anna's note", profile = anna), Note::class)
        db.create(Note("Ben's note", profile = ben), Note::class)
        start()
        v<View>(R.id.navigation_notes).performClick()
        idle()
        // The list is passed as the failure message, so a failing run prints the rows it saw.
        assertTrue(shown(R.id.entity_recycler).toString(), "Anna's note" in shown(R.id.entity_recycler))
        // Carousel: tapping a profile scrolls it to the centre, and the settled scroll switches
        val carousel = v<RecyclerView>(R.id.profile_switcher)
        // Only rows that are laid out are searched, and first() throws if no child shows the
        // second profile's name.
        val benItem = (0 until carousel.childCount).map { carousel.getChildAt(it) }.first { "Ben" in texts(it) }
        benItem.performClick()
        idle()
        assertEquals(ben.id, AppPreferences.getCurrentProfileId(app))
        // Keeping only texts that end in "note" drops the other texts in the rows.
        assertEquals(listOf("Ben's note"), shown(R.id.entity_recycler).filter { it.endsWith("note") })
        // Spinner (shown over a collapsed app bar): "All" shows every profile's notes
        a.updateProfileSpinner(true)
        idle()
        // Position 0 is the "All" entry, stored as -1 on the next check.
        v<Spinner>(R.id.users_list_spinner).setSelection(0)
        idle()
        assertEquals(-1L, AppPreferences.getCurrentProfileId(app))
        assertEquals(setOf("Anna's note", "Ben's note"), shown(R.id.entity_recycler).filter { it.endsWith("note") }.toSet())
    }

    @Test
    fun showTodayIntentOpensTheHistoryOfThatDay() {
        // Two completed events two days apart. The launch date below falls later on the first
        // event's day, so only that event should be listed.
        val day = DateHelper.parseDateTime("2024-03-05 10:00:00")!!
        val other = DateHelper.parseDateTime("2024-03-07 10:00:00")!!
        db.create(Event(profile = anna, text = "Dentist", schedule = day, status = EventStatus.Completed, completed = day), Event::class)
        db.create(Event(profile = anna, text = "Gym", schedule = other, status = EventStatus.Completed, completed = other), Event::class)
        start(Intent(app, MainActivity::class.java).putExtra("com.meldaro.diaries.show_today", true)
            .putExtra("com.meldaro.diaries.date", "2024-03-05 18:30:00"))
        assertTrue(top() is HistoryFilterFragment)
        // The history screen is reached through the menu tab, which is why that tab is selected.
        assertEquals(R.id.navigation_menu, selectedTab())
        val rows = shown(R.id.entity_recycler)
        assertTrue(rows.toString(), rows.any { "Dentist" in it })
        assertFalse(rows.toString(), rows.any { "Gym" in it })
    }

    @Test
    fun backFromAPushedScreenReturnsToThePreviousOne() {
        // The settings screen is pushed over the menu, so back walks settings to menu to dashboard
        // and then finishes the activity.
        start(Intent(app, MainActivity::class.java).putExtra("com.meldaro.diaries.start_settings", true))
        assertTrue(top() is SettingsFragment)
        assertEquals(R.id.navigation_menu, selectedTab())
        a.onBackPressed()
        idle()
        assertTrue(top() is NavigationMenuFragment)
        assertEquals(R.id.navigation_menu, selectedTab())
        a.onBackPressed()
        idle()
        assertTrue(top() is MainDashboardFragment)
        assertEquals(R.id.navigation_main, selectedTab())
        // At the root with an empty back stack, back finishes the activity.
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun anEditorResultKeepsTheScreenWhileUnpaidAndPopsToTheDashboardWhenPaid() {
        start()
        v<View>(R.id.navigation_tasks).performClick()
        // The FAB item is clicked without expanding the menu first, and only its started intent is
        // used.
        v<View>(R.id.fab_create_note).performClick()
        idle()
        val editor = shadowOf(a).nextStartedActivityForResult.intent
        // While unpaid, a RESULT_OK from the editor leaves the tasks list in place.
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, null)
        idle()
        assertTrue(top() is TasksListFragment)
        // Sets the purchased flag under its string-resource key, and the same result then pops to
        // the dashboard.
        AppPreferences.putBoolean2(app, app.getString(R.string.key_purchased), true)
        shadowOf(a).receiveResult(editor, Activity.RESULT_OK, null)
        idle()
        assertTrue(top() is MainDashboardFragment)
    }
}
