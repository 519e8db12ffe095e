/*
 * Drives the backup screen from start to finish, the way a user reaches it. seed stores a profile
 * with an avatar file, two reminders and a note with a photo file. Each test opens Settings →
 * Backup through MainActivity's bottom navigation and preference rows, taps the fragment's buttons
 * and dialog items, and polls the screen's texts while background jobs run. Local backups go to
 * the archive on external storage, and cloud copies are checked in the drive_appfolder directory.
 * A restore passes when the earlier data returns and MainActivity restarts with a cleared task.
 * Every UI step drains the main looper, because clicks, dialogs, results and fragment changes are
 * posted there.
 */
package com.meldaro.diaries.backup

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.squareup.picasso.PicassoProvider
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.cloud.drive.DriveBackupManager
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupResultListener
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupStatusListener
import com.meldaro.diaries.services.cloud.drive.support.RestoreResult
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.purchase.PurchaseFragment
import com.meldaro.diaries.ui.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/** FileProvider keeps its roots in a static cache, which would outlive a test's directories. */
internal fun resetFileProvider() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

/** The backup jobs, run from Settings → Backup in MainActivity with a profile, reminders and a note photo. */
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    // A getter, so the external storage directory is read on each use and not once when the test
    // object is built.
    private val archive get() = File(Environment.getExternalStorageDirectory(), "Bills/bills_backup.data")
    // The directory whose files the cloud tests inspect for uploaded items.
    private val driveFolder get() = File(app.filesDir, "drive_appfolder")
    // seed sets profile and note. openBackup sets activity and fragment, so text, click and the
    // checks need openBackup to run first.
    private lateinit var profile: Profile
    private lateinit var note: Note
    private lateinit var activity: MainActivity
    private lateinit var fragment: BackupFragment

    @Before
    fun seed() {
        // Creates and attaches Picasso's provider before any screen loads an image through
        // Picasso.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        resetFileProvider()
        val h = HelperFactory.helper
        h.deleteAll(Profile::class)
        // The avatar field names the file written on the next line. changeData deletes that file,
        // and the restore check looks for an avatar again.
        profile = Profile("Anna", "ava_src").also { h.create(it, Profile::class) }
        FileOutputStream(File(app.filesDir, "ava_src")).use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Two reminders. changeData deletes one, and assertEarlierDataBackAndRestarted expects the
        // count to be 2 again.
        for (t in listOf("Rent", "Phone")) h.create(Reminder(profile = profile, text = t, startDate = Date()), Reminder::class)
        note = Note("Shop", "milk", profile = profile, photoFirst = "photo1.jpg").also { h.create(it, Note::class) }
        // The photo lives under dataDir/notes/<note id>/, the same path the archive test expects
        // as an entry.
        photo().apply { parentFile!!.mkdirs() }.writeText("PHOTO1")
        // Marks the tutorial as shown, so starting MainActivity does not lead to the first-run
        // tutorial.
        AppPreferences.setTutorialShown(app)
        // Lets the backup write its archive to external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun photo() = File(app.applicationInfo.dataDir, "notes/${note.id}/photo1.jpg")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Tries up to 300 times. Each try drains the main looper, then checks cond, then sleeps 20 ms
    // so real background threads can move on. Together that is about 6 s of sleeping before the
    // test fails with the label.
    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(300) { idle(); if (cond()) return; Thread.sleep(20) }
        fail("timed out: $what")
    }

    /** Settings → Backup, the way the settings screen opens it. */
    private fun openBackup() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val nav = activity.findViewById<BottomNavigationViewEx>(R.id.navigation)!!
        // Taps the bottom navigation item at index 4, from which the settings row is reached.
        nav.getBottomNavigationItemView(4).performClick()
        idle()
        tapRow(R.string.key_menu_settings)
        tapRow(R.string.key_backup)
        // The cast fails the test if the Backup row opened anything other than BackupFragment.
        fragment = top() as BackupFragment
    }

    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    // Finds the row's adapter position by its preference key and scrolls there so a view holder is
    // bound. Without the scroll, findViewHolderForAdapterPosition can return null for a row that
    // is off screen.
    private fun tapRow(key: Int) {
        val list = (top() as PreferenceFragmentCompat).listView
        val pos = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(app.getString(key))
        list.scrollToPosition(pos)
        idle()
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idle()
    }

    private fun text(id: Int) = fragment.requireView().findViewById<TextView>(id)!!.text.toString()

    private fun click(id: Int) {
        fragment.requireView().findViewById<android.view.View>(id)!!.performClick()
        idle()
    }

    // Clicks entry item of the latest AlertDialog's list. For restore the tests use 0 for local, 1
    // for a picked file and 2 for the cloud. For delete they use 0 for local and 1 for the cloud.
    private fun choose(item: Int) {
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        shadowOf(dialog.listView).performItemClick(item)
        idle()
    }

    private fun backupLocally() {
        click(R.id.backup_create)
        // The job counts as finished only when the title shows the local-backup text and the
        // create button is enabled again.
        waitFor("local backup") { text(R.id.backup_details_title) == activity.getString(R.string.backup_local) && fragment.requireView().findViewById<android.view.View>(R.id.backup_create)!!.isEnabled }
    }

    /** Turns the cloud switch on and signs in through the sign-in stand-in's screen. */
    private fun signInToCloud() {
        click(R.id.backup_cloud)
        // The cloud switch must start a sign-in for a result, aimed at SignInHubActivity.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, request.intent.component!!.className)
        // That activity is started from the request's own intent. Then RESULT_OK with no data is
        // handed back to the backup screen.
        Robolectric.buildActivity(SignInHubActivity::class.java, request.intent).setup()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        // Signed in, but no cloud copy exists yet, so the cloud title must read backup_no_cloud.
        waitFor("sign-in") { text(R.id.backup_cloud_details_title) == activity.getString(R.string.backup_no_cloud) }
    }

    // Changes every kind of data the backup holds: the profile name, the reminder count, the
    // avatar file and the note photo. The restore check can then tell that each one came back.
    private fun changeData() {
        val h = HelperFactory.helper
        h.update(profile.apply { name = "Changed" }, Profile::class)
        h.delete(h.getAll(Reminder::class).first(), Reminder::class)
        File(app.filesDir, "ava_src").delete()
        photo().writeText("OTHER")
    }

    private fun assertEarlierDataBackAndRestarted() {
        // nextStartedActivity takes the restart that the waitFor in the caller only peeked at.
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart must clear the task, so no screen built on the replaced database stays open.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // The restarted MainActivity must stay open on the restored database instead of finishing
        // at once.
        assertFalse(Robolectric.buildActivity(MainActivity::class.java, restart).setup().get().isFinishing)
        val h = HelperFactory.helper
        val p = h.getAll(Profile::class).single()
        assertEquals("Anna", p.name)
        assertEquals(2, h.getAll(Reminder::class).size)
        assertEquals("PHOTO1", photo().readText())
        // ProfilePhotoExporter brought the avatar out of the database
        assertEquals("ava_${p.id}", p.avatar)
        assertTrue(File(app.filesDir, p.avatar!!).length() > 0)
        assertEquals(null, p.imageBlob)
    }

    @Test
    fun localBackupWritesTheArchiveAndShowsItsDate() {
        openBackup()
        assertEquals(activity.getString(R.string.backup_no_local), text(R.id.backup_details_title))
        backupLocally()
        // Reads the entry names of the archive that was written, without unpacking it.
        val names = ZipFile(archive).use { z -> z.entries().toList().map { it.name } }
        assertTrue(names.toString(), names.containsAll(listOf("diaries.db", "notes/${note.id}/photo1.jpg")))
        assertTrue(text(R.id.backup_details).endsWith(archive.absolutePath))
        // The details must start with a non-space character and contain a digit before a newline,
        // with the path on a later line. (?s) lets . match the newline.
        assertTrue(text(R.id.backup_details).matches(Regex("(?s)\\S.*\\d.*\n.*")))
    }

    @Test
    fun backupFinishingAfterTheScreenIsLeftIsNotShown() {
        openBackup()
        // Background tasks are held in pending instead of run, so the backup cannot end before the
        // screen is left.
        val pending = mutableListOf<Runnable>()
        ShadowPausedAsyncTask.overrideExecutor { pending += it }
        fragment.requireView().findViewById<android.view.View>(R.id.backup_create)!!.performClick()
        // Back leaves it for the settings, and only then does the backup end
        activity.onBackPressed()
        waitFor("screen left") { fragment.view == null }
        // The held tasks run only once the fragment's view is gone. The job must still write the
        // archive, and the settings list must stay on top.
        pending.forEach { it.run() }
        repeat(5) { idle(); Thread.sleep(20) }
        assertTrue(archive.exists())
        assertTrue(top() is PreferenceFragmentCompat)
    }

    @Test
    fun restoreFromLocalBackupBringsEarlierDataBackAndRestarts() {
        openBackup()
        backupLocally()
        changeData()
        click(R.id.backup_restore)
        choose(0)
        // peek leaves the started activity queued, so assertEarlierDataBackAndRestarted can still
        // take it.
        waitFor("restore") { shadowOf(app).peekNextStartedActivity() != null }
        assertEarlierDataBackAndRestarted()
    }

    @Test
    fun pickedFileThatIsNoValidBackupIsRefusedWithItsMessage() {
        val bad = File(app.cacheDir, "bad.data")
        // The entry name is right but its content is text, so only the database check can reject
        // this file.
        ZipOutputStream(FileOutputStream(bad)).use { it.putNextEntry(ZipEntry("diaries.db")); it.write("not a database".toByteArray()) }
        openBackup()
        click(R.id.backup_restore)
        // The second entry must open a chooser for a result. The bad file's Uri is then handed
        // back as the picked file.
        choose(1)
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(bad)))
        waitFor("refusal") { activity.findViewById<TextView>(R.id.snackbar_text) != null }
        assertEquals(activity.getString(R.string.backup_invalid_file), activity.findViewById<TextView>(R.id.snackbar_text)!!.text.toString())
        // The refusal must leave the data untouched and restart nothing. generateSequence takes
        // started activities until the queue returns null.
        assertEquals("Anna", HelperFactory.helper.getAll(Profile::class).single().name)
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun cloudBackupAndRestoreGoThroughDrive() {
        openBackup()
        signInToCloud()
        backupLocally()
        waitFor("cloud date") { text(R.id.backup_cloud_details_title) == activity.getString(R.string.backup_cloud) }
        // Exactly one .properties file must be in the drive folder. Its text must name the cloud
        // archive and carry a backup_date.
        val props = driveFolder.listFiles()!!.single { it.name.endsWith(".properties") }.readText()
        assertTrue(props, props.contains("title=bills_cloud_backup.data") && props.contains("backup_date="))
        // Without the local archive, the restore can only succeed through the cloud copy.
        archive.delete()
        changeData()
        click(R.id.backup_restore)
        choose(2)
        waitFor("cloud restore") { shadowOf(app).peekNextStartedActivity() != null }
        assertEarlierDataBackAndRestarted()
    }

    @Test
    fun deleteRemovesEachBackup() {
        openBackup()
        signInToCloud()
        backupLocally()
        waitFor("cloud date") { text(R.id.backup_cloud_details_title) == activity.getString(R.string.backup_cloud) }
        shadowOf(activity).clickMenuItem(R.id.delete_backup)
        choose(0)
        // The local delete is checked at once, without waiting.
        assertFalse(archive.exists())
        assertEquals(activity.getString(R.string.backup_no_local), text(R.id.backup_details_title))
        shadowOf(activity).clickMenuItem(R.id.delete_backup)
        choose(1)
        waitFor("cloud delete") { text(R.id.backup_cloud_details_title) == activity.getString(R.string.backup_no_cloud) }
        // No .data item may be left in the drive folder after the cloud delete.
        assertTrue(driveFolder.listFiles()!!.none { it.name.endsWith(".data") })
        // a restore from the now empty cloud still reports its result
        val results = mutableListOf<RestoreResult>()
        // A separate manager, built with a null first argument, signs in again and asks the
        // emptied cloud for a restore. The listener must receive exactly one Failed result.
        val manager = DriveBackupManager(null, app)
        manager.signIn(object : OnBackupStatusListener {
            override fun success() = manager.restoreFromCloud(object : OnBackupResultListener {
                override fun onResult(result: RestoreResult) { results += result }
            })
            override fun failed() = fail("signed out")
        })
        waitFor("restore result") { results.isNotEmpty() }
        assertEquals(listOf(RestoreResult.Failed), results)
    }

    @Test
    fun autoBackupIsPaid() {
        openBackup()
        val auto = fragment.requireView().findViewById<Switch>(R.id.backup_auto)!!
        click(R.id.backup_auto)
        // Unpaid, the tap must leave the switch off and the preference false, and show
        // PurchaseFragment under its class name as tag.
        assertFalse(auto.isChecked)
        assertFalse(AppPreferences.isBackupAuto(app))
        assertTrue(activity.supportFragmentManager.findFragmentByTag(PurchaseFragment::class.java.name) != null)
        // Paid (set here only): the switch stays on, and MainActivity runs the backup a second after it starts
        AppPreferences.putBoolean2(app, app.getString(R.string.key_purchased), true)
        // The screen is opened again, so it starts with the purchased flag set.
        openBackup()
        click(R.id.backup_auto)
        assertTrue(AppPreferences.isBackupAuto(app))
        startMainForAWhile()
        // The backup counts only when the archive exists and the last-backup date preference is no
        // longer empty.
        waitFor("auto-backup") { archive.exists() && AppPreferences.getString(app, app.getString(R.string.key_backup_last_date), "") != "" }
        // once a day: a start on the same day backs up nothing
        archive.delete()
        startMainForAWhile()
        // Sleeping and idling give any background job time to run, yet the archive must not come
        // back.
        Thread.sleep(500)
        idle()
        assertFalse(archive.exists())
    }

    private fun startMainForAWhile() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // idleFor moves the paused looper's clock on by 2 s and runs the delayed tasks that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
    }

    @Test
    fun shareSendsTheArchiveThroughTheFileProvider() {
        openBackup()
        backupLocally()
        click(R.id.backup_share)
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent in EXTRA_INTENT, and that intent carries the archive's
        // Uri in EXTRA_STREAM.
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // the "backup" root of res/xml/file_paths.xml is <external storage>/Bills
        assertEquals("content://${app.packageName}.file.provider/backup/bills_backup.data", uri.toString())
    }
}
