/*
 * Helpers shared by the list tests. They seed profiles and preferences, and start MainActivity
 * with AsyncTask work run inline. They also drain the main looper, give the list a fixed size so
 * its rows are bound, and find rows by their shown texts. Every action helper calls idle() after
 * acting, so the screen and database are up to date before a test asserts. recycler() is called
 * again after each action that changes the list, because each call re-lays out the rows.
 */
package com.meldaro.diaries.lists

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.time.Duration

/** Seeding and driving the main screen for the list tests. */
object Lists {
    /**
     * Read on every use, because each test gets a fresh application.
     */
    val ctx: Context get() = RuntimeEnvironment.getApplication()
    val db get() = HelperFactory.helper

    /** Profiles as the tutorial leaves them: stored, tutorial shown, the first one current. */
    fun profiles(vararg names: String): List<Profile> {
        // Clears the stored profiles so that only the given ones exist. With no names, list[0]
        // throws.
        db.deleteAll(Profile::class)
        val list = names.mapIndexed { i, n -> Profile(n, position = i).also { db.create(it, Profile::class) } }
        AppPreferences.setTutorialShown(ctx)
        AppPreferences.setCurrentProfileId(ctx, list[0].id)
        return list
    }

    fun startMain(): MainActivity {
        // Runs each AsyncTask inline on the calling thread instead of on a background executor.
        ShadowPausedAsyncTask.overrideExecutor { it.run() }
        // Registers Picasso's content provider, which Picasso takes its context from.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The activity is created, started, resumed and made visible before its posted work is
        // drained.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        idle()
        return a
    }

    /** Runs posted work, giving background work (list diffs, layout inflation) time to post back. */
    fun idle() = repeat(3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }.also { shadowOf(Looper.getMainLooper()).idle() }

    /** Clicks the list row (e.g. a preference) that shows the text, anywhere in the screen. */
    fun clickText(a: MainActivity, text: String) {
        var v: View = find(top(a).requireView(), text)!!
        // Climbs from the matched text up to the view whose parent is a RecyclerView, which is the
        // clickable row. It throws if there is no such ancestor.
        while (v.parent !is RecyclerView) v = v.parent as View
        v.performClick()
        idle()
    }

    /**
     * Searches depth-first and returns the first TextView, in child order, whose text matches
     * exactly.
     */
    private fun find(v: View, text: String): View? = when {
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    fun nav(a: MainActivity, id: Int) {
        a.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = id
        idle()
    }

    fun top(a: MainActivity): Fragment = a.supportFragmentManager.findFragmentById(R.id.container)!!

    fun recycler(a: MainActivity): RecyclerView {
        val r = top(a).requireView().findViewById<RecyclerView>(R.id.entity_recycler)!!
        // A fixed 480×2000 size attaches more rows than a phone screen would. Each call measures
        // and lays out again, binding rows after any data or scroll change.
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        r.layout(0, 0, 480, 2000)
        return r
    }

    /** The texts of each shown row, joined by "/". */
    fun rows(a: MainActivity): List<String> = recycler(a).let { r -> (0 until r.childCount).map { texts(r.getChildAt(it)).joinToString("/") } }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() && v.visibility == View.VISIBLE }?.replace('\u202f', ' '))
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Matches the first attached row that has text among its texts. It throws
     * NoSuchElementException when there is none.
     */
    fun row(a: MainActivity, text: String): View = recycler(a).let { r ->
        (0 until r.childCount).map { r.getChildAt(it) }.first { texts(it).contains(text) }
    }

    /**
     * Takes the next recorded intent off the queue, or null when none was started.
     */
    fun started(a: Activity) = shadowOf(a).nextStartedActivity

    fun click(a: MainActivity, text: String, id: Int) {
        row(a, text).findViewById<View>(id)!!.performClick()
        idle()
    }

    fun menu(a: MainActivity, id: Int) {
        // Runs the toolbar item's action directly, without opening the menu.
        a.findViewById<Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0)
        idle()
    }

    fun dialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(which).performClick()
        idle()
    }

    /** Presses the row's drag handle and moves it down by the given number of rows, then lets go. */
    fun drag(a: MainActivity, text: String, handleId: Int, rowsDown: Int) {
        val r = recycler(a)
        val row = row(a, text)
        val handle = row.findViewById<View>(handleId)!!
        // Takes the window positions of the handle and the list, so that x and y below are in the
        // list's coordinates at the handle's centre.
        val (hl, rl) = IntArray(2).also { handle.getLocationInWindow(it) } to IntArray(2).also { r.getLocationInWindow(it) }
        val x = hl[0] - rl[0] + handle.width / 2f
        val y0 = hl[1] - rl[1] + handle.height / 2f
        // Every event in the gesture shares this down time.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, y: Float) {
            val e = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
            r.dispatchTouchEvent(e)
            e.recycle()
            // Re-lays out the list after each event so the dragged row moves before the next
            // event.
            recycler(a)
        }
        send(MotionEvent.ACTION_DOWN, y0)
        // Moves in steps of 0.3 row height, four per row. With rowsDown = 2, that is 8 moves,
        // reaching 2.4 rows.
        for (i in 1..rowsDown * 4) send(MotionEvent.ACTION_MOVE, y0 + row.height * 0.3f * i)
        // Lets go at 1.2 × rowsDown rows below the start, which is 2.4 rows for rowsDown = 2.
        send(MotionEvent.ACTION_UP, y0 + row.height * 1.2f * rowsDown)
        // Advances the clock by one second so pending drop animations and delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idle()
    }
}
