/*
 * Robolectric tests open MainActivity's menu tab and check the screens and settings it leads to,
 * as well as the banner the main screen shows for device warnings, rating and consent. The seed
 * stores one profile and marks the tutorial shown, and main builds a fresh activity for each start
 * and drains the looper. Preference screens are driven through their on-screen rows: row scrolls
 * the list to the preference's adapter position and returns its item view, click taps that view,
 * and choose then picks an entry in the dialog that opens. Started activities are read back from
 * the shadow activity, and web links through the WebActivity extra.
 */
package com.meldaro.diaries.menu

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.SwitchPreference
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.fragments.AboutFragment
import com.meldaro.diaries.fragments.CategoryListFragment
import com.meldaro.diaries.fragments.FeedbackFragment
import com.meldaro.diaries.fragments.ProfilesFragment
import com.meldaro.diaries.fragments.SettingsFragment
import com.meldaro.diaries.history.filter.HistoryFilterFragment
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.purchase.PurchaseFragment
import com.meldaro.diaries.ui.activities.AlarmActivity
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.ui.activities.sound.CustomSoundPickerActivity
import com.meldaro.diaries.ui.views.alarm.DropTargetImageView
import com.meldaro.diaries.util.DateHelper
import com.takisoft.preferencex.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The menu tab and what it opens, the settings, and the banners of the main screen. */
@RunWith(RobolectricTestRunner::class)
class MenuTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stored by the seed. Completed events and the alarm test's event are attached to this object.
     */
    private val profile = Profile("Anna")

    /**
     * idle runs only what is due now. settle also moves the clock on by one second, so delayed
     * posts after a banner or dialog click run as well.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * Preference keys and texts are string resources, so every key goes through here.
     */
    private fun s(id: Int) = app.getString(id)

    // A returning user: one profile, the tutorial done
    @Before
    fun seed() {
        HelperFactory.getHelper().create(profile, Profile::class)
        AppPreferences.setTutorialShown(app)
    }

    /**
     * Returns the controller rather than the activity, so tests can pause and resume it later.
     */
    private fun main(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    private fun top(a: MainActivity) = a.supportFragmentManager.findFragmentById(R.id.container)
    /**
     * Tabs are addressed by index. openMenu uses 0 for home and 4 for the menu.
     */
    private fun tab(a: MainActivity, i: Int) = a.findViewById<BottomNavigationViewEx>(R.id.navigation)!!.getBottomNavigationItemView(i)

    /**
     * Tapping home first clears whatever screen is on top, so the menu is opened fresh each time.
     * The cast fails the test if another fragment shows.
     */
    private fun openMenu(a: MainActivity): PreferenceFragmentCompat {
        tab(a, 0).performClick(); idle()
        tab(a, 4).performClick(); idle()
        return top(a) as NavigationMenuFragment
    }

    private fun settings(a: MainActivity) = openMenu(a).let { click(it, R.string.key_menu_settings); top(a) as SettingsFragment }

    // The row of the preference on screen
    private fun row(f: PreferenceFragmentCompat, key: Int): View {
        val list = f.listView
        // The preference list's adapter can map a key to its adapter position.
        val pos = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(s(key))
        // Scrolling and idling make the row laid out, because findViewHolderForAdapterPosition
        // finds only rows that have a view holder.
        list.scrollToPosition(pos); idle()
        return list.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    // Taps the row, as a finger would
    private fun click(f: PreferenceFragmentCompat, key: Int) {
        // The click goes through the row view, so it follows the same path as a user's tap,
        // listeners included.
        row(f, key).performClick(); idle()
    }

    // Picks an entry in a list preference's dialog
    private fun choose(f: PreferenceFragmentCompat, key: Int, entry: String) {
        click(f, key)
        // The dialog that the list preference just opened. first() throws if no entry has exactly
        // this text.
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until list.count).first { list.getItemAtPosition(it).toString() == entry }
        // Clicking the item runs the dialog's item listener, which stores the choice.
        list.performItemClick(list.getChildAt(i), i, i.toLong()); idle()
    }

    private fun summary(f: PreferenceFragmentCompat, key: Int) = f.findPreference<Preference>(s(key))!!.summary.toString()
    /**
     * Consumes the next started activity, fails unless it is a WebActivity, and returns the link
     * it was given.
     */
    private fun web(a: android.app.Activity): String {
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        return intent.getStringExtra("com.meldaro.diaries.web_link")!!
    }

    private fun banner(a: MainActivity) = a.findViewById<View>(R.id.notification_warning_layout)!!
    private fun bannerText(a: MainActivity) = a.findViewById<TextView>(R.id.notification_warning_text)!!.text.toString()
    /**
     * Depth-first search for a TextView whose text equals the given text exactly.
     */
    private fun shows(v: View, text: String): Boolean = v is TextView && v.text.toString() == text ||
            v is ViewGroup && (0 until v.childCount).any { shows(v.getChildAt(it), text) }
    // The badge stand-in draws in the overlay of the view it marks
    private fun badged(v: View) = ReflectionHelpers.getField<ViewGroup?>(v.overlay, "mOverlayViewGroup")?.childCount ?: 0 > 0

    /**
     * Each event is marked completed now and belongs to the seeded profile, with text "done 0",
     * "done 1" and so on.
     */
    private fun completedEvents(n: Int) = repeat(n) {
        HelperFactory.getHelper().create(Event(profile = profile, text = "done $it", completed = Date(), isEventCompleted = true), Event::class)
    }

    /**
     * The same time of day, n calendar days before now.
     */
    private fun daysAgo(n: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }.time

    @Test
    fun menuEntriesOpenTheirScreens() {
        val a = main().get()
        // Each pair holds a menu key and the screen it should open. The menu is reopened for every
        // entry, since each screen replaces it.
        mapOf(R.string.key_menu_purchase to PurchaseFragment::class.java, R.string.key_menu_history to HistoryFilterFragment::class.java,
                R.string.key_menu_profiles to ProfilesFragment::class.java, R.string.key_menu_categories to CategoryListFragment::class.java,
                R.string.key_menu_settings to SettingsFragment::class.java, R.string.key_menu_feedback to FeedbackFragment::class.java,
                R.string.key_menu_about to AboutFragment::class.java).forEach { (key, screen) ->
            click(openMenu(a), key)
            // The key's text is the failure message, so a failing run names the entry.
            assertEquals(s(key), screen, top(a)!!.javaClass)
        }
        // Share: the chooser, and the menu stays
        click(openMenu(a), R.string.key_menu_share)
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text must carry the app's package id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("id=" + app.packageName))
        assertTrue(AppPreferences.isShared(app))
        assertTrue(top(a) is NavigationMenuFragment)
    }

    @Test
    fun newsBadgeFollowsTheRemoteNewsVersion() {
        // A var, because a second activity is started at the end to check the stored state.
        var a = main().get()
        // The remote version (1.0) was never read: badge on the menu tab and on the news entry
        assertTrue(badged(tab(a, 4)))
        assertEquals(View.GONE, banner(a).visibility)
        val menu = openMenu(a)
        // A lambda, so the row is fetched again after the click instead of keeping a view that may
        // have been rebound. The badge is drawn on the icon's parent.
        val icon = { row(menu, R.string.key_menu_news).findViewById<View>(android.R.id.icon)!!.parent as View }
        assertTrue(badged(icon()))
        click(menu, R.string.key_menu_news)
        assertTrue(web(a).endsWith("/en/news/diarybills"))
        // Opening the news clears both the tab badge and the entry badge.
        assertFalse(badged(tab(a, 4)))
        assertFalse(badged(icon()))
        // The next start sees the same version: no badge
        a = main().get()
        assertFalse(badged(tab(a, 4)))
    }

    @Test
    fun purchaseAnswersUnpaidAndUnlocksNothing() {
        val a = main().get()
        click(openMenu(a), R.string.key_menu_purchase)
        val featuresText = a.findViewById<TextView>(R.id.purchase_features)!!.text as Spanned
        val features = featuresText.toString()
        app.resources.getStringArray(R.array.pro_features).forEach { assertTrue(it, features.contains(it)) }
        // Each bullet takes the accent colour
        val bullets = featuresText.getSpans(0, featuresText.length, ForegroundColorSpan::class.java)
        assertEquals(app.resources.getStringArray(R.array.pro_features).size, bullets.size)
        // ORing in an opaque alpha byte makes a colour resource without alpha match the span's
        // colour. For example, 0x00FF8800 becomes 0xFFFF8800.
        assertEquals(app.getColor(R.color.purchase_accent_color) or 0xFF000000.toInt(), bullets[0].foregroundColor)
        a.findViewById<Button>(R.id.purchase_buy_button)!!.performClick(); idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not available"))
        // Nothing was bought, so there is no purchase to clear.
        assertFalse(AppPreferences.clearPurchased(app))
        assertNotNull(openMenu(a).findPreference(s(R.string.key_menu_purchase)))
        // A paid user is offered no purchase
        AppPreferences.putBoolean2(app, s(R.string.key_purchased), true)
        // A fresh activity is needed, because the menu is built at start from the purchased flag.
        assertNull(openMenu(main().get()).findPreference(s(R.string.key_menu_purchase)))
    }

    @Test
    fun languageChangeRestartsIntoSettings() {
        val a = main().get()
        // Picks the language entry by its display name. The stored locale, the finishing activity
        // and the restart intent are checked next.
        choose(settings(a), R.string.key_locale, "Русский")
        assertEquals("ru", AppPreferences.getLocale(app))
        assertTrue(a.isFinishing)
        val restart = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart intent, when launched, opens straight into settings.
        assertTrue(top(main(restart).get()) is SettingsFragment)
    }

    @Test
    fun deferLengthIsStoredShownAndUsedByTheAlarm() {
        val f = settings(main().get())
        // The label comes from the same formatter the list uses, so the entry text matches in any
        // locale.
        val label = DateHelper.formatMinutes(30, app)
        choose(f, R.string.prefs_key_defer_length, label)
        assertEquals(label, summary(f, R.string.prefs_key_defer_length))
        assertEquals(30, AppPreferences.getDeferLength(app))
        val event = Event(profile = profile, text = "Pill", schedule = Date())
        HelperFactory.getHelper().create(event, Event::class)
        AppPreferences.setAlarmTutorialShown(app)
        val alarm = Robolectric.buildActivity(AlarmActivity::class.java, Intent(app, AlarmActivity::class.java)
                .putExtra("no_animation", true).putExtra("com.meldaro.diaries.events_ids_array", event.id.toString())).setup().get()
        alarm.findViewById<DropTargetImageView>(R.id.alarm_action_defer)!!.drop()
        val deferred = HelperFactory.getHelper().get(Event::class, event.id)!!
        // The new schedule should be 30 minutes after now: the millisecond gap divided by 60000
        // gives minutes, with a tolerance of one minute.
        assertEquals(30.0, (deferred.schedule!!.time - System.currentTimeMillis()) / 60000.0, 1.0)
    }

    @Test
    fun summaryTimesAreStoredAndRescheduled() {
        val f = settings(main().get())
        click(f, R.string.prefs_key_evening_summary_time)
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle()
        assertEquals(s(R.string.settings_notifications_time_not_set), summary(f, R.string.prefs_key_evening_summary_time))
        assertNull(AppPreferences.getEveningSummaryTime(app))
        click(f, R.string.prefs_key_morning_summary_time)
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(7, 30)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        val morning = AppPreferences.getMorningSummaryTime(app)!!
        assertEquals(DateHelper.formatTimeNoMidnight(app, morning), summary(f, R.string.prefs_key_morning_summary_time))
        // The scheduler now has one summary, at the next 7:30
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
                .filter { shadowOf(it.operation).savedIntent.action == NotificationScheduler.ACTION_SUMMARY }
        assertEquals(1, alarms.size)
        val at = Calendar.getInstance().apply { timeInMillis = alarms[0].triggerAtMs }
        // Only the hour and minute are compared, so the day the alarm falls on does not matter.
        assertEquals(listOf(7, 30), listOf(at[Calendar.HOUR_OF_DAY], at[Calendar.MINUTE]))
    }

    @Test
    fun showUpcomingIsAProFeature() {
        val a = main().get()
        var f = settings(a)
        click(f, R.string.prefs_key_show_upcoming)
        assertTrue(f.findPreference<SwitchPreference>(s(R.string.prefs_key_show_upcoming))!!.isChecked)
        assertTrue(AppPreferences.getBoolean(app, s(R.string.prefs_key_show_upcoming), false))
        // The unpaid user still gets the switch turned on, but a pro-feature warning shows
        // somewhere in the window.
        assertTrue(shows(a.window.decorView, s(R.string.warning_pro_feature)))
        AppPreferences.putBoolean2(app, s(R.string.key_purchased), true)
        f = settings(main().get())
        click(f, R.string.prefs_key_show_upcoming)
        // A default of true means this passes only if false was stored. The earlier click stored
        // true, so this click turns it off.
        assertFalse(AppPreferences.getBoolean(app, s(R.string.prefs_key_show_upcoming), true))
    }

    @Test
    fun otherSettingsStoreOrOpenTheirScreens() {
        val c = main()
        val a = c.get()
        val f = settings(a)
        click(f, R.string.prefs_key_help_developers)
        // A default of true means this passes only if the click stored false.
        assertFalse(AppPreferences.getBoolean(app, s(R.string.prefs_key_help_developers), true))
        click(f, R.string.prefs_key_notification_faq)
        // The FAQ link is the link string followed by the app's name.
        assertEquals(s(R.string.link_notifications_problem) + s(R.string.app_name), web(a))
        // Alarm sound: the picker, then the summary shows the choice
        click(f, R.string.prefs_key_sound)
        val picker = Robolectric.buildActivity(CustomSoundPickerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val list = picker.findViewById<ListView>(R.id.sound_list)!!
        // The first sound in the list is chosen, and saving stores an empty string for it.
        list.performItemClick(list.getChildAt(0), 0, 0)
        shadowOf(picker).clickMenuItem(R.id.edit_save)
        assertTrue(picker.isFinishing)
        assertEquals("", AppPreferences.getString(app, s(R.string.prefs_key_sound), null))
        // Pausing and resuming makes the settings screen refresh its sound summary.
        c.pause().resume(); idle()
        assertEquals(s(R.string.settings_sound_none), summary(f, R.string.prefs_key_sound))
        click(f, R.string.prefs_key_sound)
        val again = Robolectric.buildActivity(CustomSoundPickerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // Reopening the picker marks the stored choice, position 0.
        assertEquals(0, again.findViewById<ListView>(R.id.sound_list)!!.checkedItemPosition)
        click(f, R.string.key_backup)
        assertTrue(top(a) is BackupFragment)
    }

    @Test
    fun aboutShowsVersionAppsAndPrivacy() {
        val a = main().get()
        click(openMenu(a), R.string.key_menu_about)
        val f = top(a) as AboutFragment
        // The version row shows the version name with the version code in brackets.
        assertEquals("2.1.9 (78)", summary(f, R.string.prefs_key_version))
        click(f, R.string.key_menu_our_apps)
        assertEquals(s(R.string.link_our_apps), web(a))
        click(f, R.string.prefs_key_privacy)
        assertEquals(s(R.string.link_privacy_policy), web(a))
    }

    @Test
    fun feedbackMailsTheMessageWithDeviceInfo() {
        val c = main()
        val a = c.get()
        click(openMenu(a), R.string.key_menu_feedback)
        a.findViewById<EditText>(R.id.feedback_message)!!.setText("Alarms are late")
        shadowOf(a).clickMenuItem(R.id.send); idle()
        val chooser = shadowOf(a).nextStartedActivity
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@mail.example", mail.data!!.scheme + ":" + mail.data!!.schemeSpecificPart)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body must hold the typed message, the device maker and model, the Android release,
        // the version name and the version code.
        listOf("Alarms are late", Build.MANUFACTURER + " " + Build.MODEL, "Android: " + Build.VERSION.RELEASE, "2.1.9", "78")
                .forEach { assertTrue(it, body.contains(it)) }
        // Back from the mail app, the screen closes
        c.pause().resume(); idle()
        // The menu is what shows after the feedback screen closes.
        assertTrue(top(a) is NavigationMenuFragment)
    }

    @Test
    fun manufacturerWarningForListedMakers() {
        // Set before the activity is built, because the banner is decided when the screen starts.
        ShadowBuild.setManufacturer("Xiaomi")
        val a = main().get()
        assertEquals(View.VISIBLE, banner(a).visibility)
        // The banner text starts with the device warning, then ": " and the maker's name.
        assertTrue(bannerText(a).startsWith(s(R.string.notification_warning_device) + ": Xiaomi"))
        banner(a).performClick(); idle()
        assertEquals(s(R.string.link_notifications_problem) + s(R.string.app_name), web(a))
        a.findViewById<View>(R.id.notification_warning_close)!!.performClick(); idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); settle()
        assertEquals(View.GONE, banner(a).visibility)
        assertEquals(View.GONE, banner(main().get()).visibility)
    }

    private fun rateReady(events: Int) {
        // A resolver is registered for the store intent so it has an activity to open, and the
        // rate date is set three days back.
        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.packageName))
        shadowOf(app.packageManager).addResolveInfoForIntent(store, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "store"; name = "Store" } })
        AppPreferences.putString(app, s(R.string.key_rate_date), DateHelper.formatDateTimeSeconds(daysAgo(3)))
        completedEvents(events)
    }

    @Test
    fun rateBannerAfterThreeDaysAndFiveCompletedEvents() {
        rateReady(4)
        // Four completed events are not enough, and the fifth, added next, makes the banner show.
        assertEquals(View.GONE, banner(main().get()).visibility)
        completedEvents(1)
        val a = main().get()
        assertEquals(s(R.string.dialog_rate_notification), bannerText(a))
        banner(a).performClick()
        // The right button moves from the first question to the rate request. Pressed again, it
        // opens the store and hides the banner.
        a.findViewById<View>(R.id.notification_button_right)!!.performClick()
        assertEquals(s(R.string.dialog_rate_app_message), bannerText(a))
        a.findViewById<View>(R.id.notification_button_right)!!.performClick(); settle()
        assertEquals(View.GONE, banner(a).visibility)
        assertTrue(shadowOf(a).nextStartedActivity.data.toString().startsWith("market://"))
        assertTrue(AppPreferences.isRateHandled(app))
    }

    @Test
    fun rateBannerNoLeadsToFeedback() {
        rateReady(5)
        val a = main().get()
        banner(a).performClick()
        // The left button leads to the feedback question, and the right button then opens the
        // feedback screen.
        a.findViewById<View>(R.id.notification_button_left)!!.performClick()
        assertEquals(s(R.string.dialog_feedback_message), bannerText(a))
        a.findViewById<View>(R.id.notification_button_right)!!.performClick(); settle()
        assertTrue(top(a) is FeedbackFragment)
        assertTrue(AppPreferences.isRateHandled(app))
    }

    @Test
    fun gdprBannerForUnpaidUsersWhenRemoteConfigEnablesIt() {
        val remote = FirebaseRemoteConfig.getInstance()
        // The flag is written into the instance's private defaults map, read by reflection, and
        // fetched and activated so the screen reads it as set.
        val server = ReflectionHelpers.getField<HashMap<String, String>>(remote, "defaults")
        fun publish(on: Boolean) { server["gdpr_remote_config_rate_enabled"] = on.toString(); remote.fetch(); remote.activateFetched() }
        publish(true)
        try {
            // The first start records a consent date, which is then moved seven days back and
            // backed by ten completed events so the banner becomes due.
            main()
            assertNotNull(AppPreferences.getGdprDate(app))
            AppPreferences.setGdprDate(app, daysAgo(7))
            completedEvents(10)
            val a = main().get()
            assertEquals(s(R.string.gdpr_notification_text), bannerText(a))
            // This banner has no close button, so the user can dismiss it only by tapping it.
            assertEquals(View.GONE, a.findViewById<View>(R.id.notification_warning_close)!!.visibility)
            banner(a).performClick(); settle()
            assertEquals(View.GONE, banner(a).visibility)
            // Tapping the banner resets the stored date to today, zero days from now.
            assertEquals(0, DateHelper.daysBetween(DateHelper.calendarOf(AppPreferences.getGdprDate(app)!!), Calendar.getInstance()))
            AppPreferences.setGdprDate(app, daysAgo(7))
            AppPreferences.putBoolean2(app, s(R.string.key_purchased), true)
            // With the banner due again, a paid user still sees no banner.
            assertEquals(View.GONE, banner(main().get()).visibility)
        } finally {
            // Turned off in finally, so the flag stays off even when an assertion fails.
            publish(false)
        }
    }
}
