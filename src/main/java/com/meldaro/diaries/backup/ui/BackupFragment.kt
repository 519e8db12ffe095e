/*
 * Shows and manages backups of the app's database, both as a local file and in a cloud drive, and
 * lets the user switch automatic and cloud backup on or off. Every backup operation goes through a
 * DriveBackupManager created in onAttach. Its callbacks come back into this fragment, which
 * refreshes the local-file panel or the cloud-date panel and toggles the busy state through
 * setBackupInProgress. Actions that need storage first check the write permission; if it is
 * missing they only request it with a numeric code, and onRequestPermissionsResult resumes the
 * action for that code. Interactive cloud sign-in returns through onActivityResult, where the
 * request code picks the operation to continue.
 */
package com.meldaro.diaries.backup.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.snackbar.Snackbar
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.cloud.drive.BackupPaths
import com.meldaro.diaries.cloud.drive.DriveBackupManager
import com.meldaro.diaries.services.cloud.drive.listeners.BackupCallback
import com.meldaro.diaries.services.cloud.drive.listeners.DateCallback
import com.meldaro.diaries.services.cloud.drive.listeners.ExistenceCallback
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupResultListener
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupStatusListener
import com.meldaro.diaries.services.cloud.drive.support.BackupSource
import com.meldaro.diaries.services.cloud.drive.support.RestoreResult
import com.meldaro.diaries.features.backup.ui.dialogs.DeleteBackupDialog
import com.meldaro.diaries.features.backup.ui.dialogs.RestoreBackupDialog
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.base.BaseFragment
import com.meldaro.diaries.dashboard.factories.WidgetsLoader
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.UiHelper
import com.meldaro.diaries.util.ViewHelper
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Its non-private delete, restore and file-pick methods can be called from outside the fragment as
 * well as from the permission and activity result handlers below.
 */
class BackupFragment : BaseFragment() {

    /**
     * Nullable because it is only created in onAttach; every use dereferences it with !!, so a
     * call before attach would throw.
     */
    private var presenter: DriveBackupManager? = null

    override fun getTitle() = R.string.fragment_backup_title

    override fun getLayoutId() = R.layout.fragment_backup

    /**
     * Hides the host activity's bottom navigation while this screen is shown; onDestroyView makes
     * it visible again, so the two must stay paired.
     */
    override fun setupNavigation() {
        activity!!.findViewById<BottomNavigationViewEx>(R.id.navigation).visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the delete-backup menu item never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_backup, menu)
    }

    override fun onAttach(context: Context) {
        // Created before super.onAttach, so it exists before onViewCreated and every later
        // callback; it receives the application context rather than the activity.
        presenter = DriveBackupManager(this, context.applicationContext)
        super.onAttach(context)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val context = context!!
        // Without a purchase, auto backup is forced off in preferences. With a purchase, auto
        // backup on and no storage permission, code 110 is requested. A grant does nothing more; a
        // denial unchecks the auto switch, and once the listener below is attached it then stores
        // false.
        if (!AppPreferences.clearPurchased(context)) {
            AppPreferences.putBoolean2(context, getString(R.string.key_backup_auto), false)
        } else if (AppPreferences.isBackupAuto(context) && !AppHelper.hasPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            runWithStoragePermission(110, null)
        }

        val btBackup = view.findViewById<Button>(R.id.backup_create)
        val backupBackground = btBackup.background
        ViewHelper.tintDrawable(backupBackground, ContextCompat.getColor(context, R.color.colorAccent))
        val btRestore = view.findViewById<Button>(R.id.backup_restore)
        val restoreBackground = btRestore.background
        ViewHelper.tintDrawable(restoreBackground, ContextCompat.getColor(context, R.color.colorPrimary))

        val swBackupAuto = view.findViewById<Switch>(R.id.backup_auto)
        // The saved state is applied before the listener is attached, so showing it neither writes
        // the preference back nor requests permission.
        swBackupAuto.isChecked = AppPreferences.isBackupAuto(context)
        // The preference is written before the purchase check. Resetting the switch below does
        // not fire this listener again while it runs, so false is stored there.
        swBackupAuto.setOnCheckedChangeListener { button, b ->
            val c = this@BackupFragment.context!!
            AppPreferences.putBoolean2(c, getString(R.string.key_backup_auto), b)
            if (b) {
                if (!AppPreferences.clearPurchased(this@BackupFragment.context!!)) {
                    button.isChecked = false
                    AppPreferences.putBoolean2(c, getString(R.string.key_backup_auto), false)
                    (activity as MainActivity).showStartupFragment()
                } else {
                    // A purchased user enabling auto backup only needs the permission, so no
                    // follow-up action is passed.
                    runWithStoragePermission(
                        110,
                        null
                    )
                }
            }
        }

        val swBackupCloud = view.findViewById<Switch>(R.id.backup_cloud)
        // Set before the listener for the same reason as the auto switch, so opening the screen
        // does not sign out or start a fetch.
        swBackupCloud.isChecked = AppPreferences.isBackupToCloud(context)
        swBackupCloud.setOnCheckedChangeListener { _, b ->
            val c = this@BackupFragment.context!!
            AppPreferences.putBoolean2(c, getString(R.string.key_backup_to_cloud), b)
            // Turning cloud on fetches the latest cloud backup date. Turning it off signs out and
            // shows the not-authorized state (null date, signedIn false).
            if (b) {
                loadCloudDetails()
            } else {
                presenter!!.signOut()
                showCloudDetails(null, false)
            }
        }

        btBackup.setOnClickListener {
            // The cloud switch is read when the runnable runs. If the permission is missing, the
            // same Both/Local choice is repeated in onRequestPermissionsResult for code 102.
            runWithStoragePermission(102, Runnable {
                val sw = view.findViewById<Switch>(R.id.backup_cloud)
                startBackup(if (sw.isChecked) BackupSource.Both else BackupSource.Local)
            })
        }

        btRestore.setOnClickListener {
            val dialogFragment = RestoreBackupDialog()
            dialogFragment.show(fragmentManager!!, "com.meldaro.diaries.fragment_dialog")
        }
        view.findViewById<ImageView>(R.id.backup_share).setOnClickListener {
            runWithStoragePermission(102, Runnable { shareBackup() })
        }

        // The local panel is filled synchronously from the file system; the cloud panel waits for
        // the sign-in result below.
        showLocalDetails()
        // Tries sign-in without a prompt. Success loads the cloud date. Failure starts interactive
        // sign-in only when cloud backup is switched on, and its result returns to
        // onActivityResult under REQUEST_CODE_CLOUD_DETAILS. The isAdded checks drop results that
        // arrive after the fragment has left its activity.
        presenter!!.signIn(object : OnBackupStatusListener {
            override fun success() {
                if (!isAdded) {
                    return
                }
                loadCloudDetails()
            }

            override fun failed() {
                if (!isAdded) {
                    return
                }
                val sw = view.findViewById<Switch>(R.id.backup_cloud)
                if (sw.isChecked) {
                    presenter!!.startSignInForResult(REQUEST_CODE_CLOUD_DETAILS)
                }
            }
        })
    }

    /**
     * Runs the action at once when the permission is held; otherwise it only requests it and drops
     * the runnable. The code must therefore be handled in onRequestPermissionsResult for the
     * action to resume.
     */
    private fun runWithStoragePermission(permissionCode: Int, runnable: Runnable?) {
        if (AppHelper.hasPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            runnable?.run()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionCode)
        }
    }

    /**
     * Like runWithStoragePermission, but also requires a local backup (database file or legacy
     * file) before running. Without one it shows a message instead. After a grant, the callers are
     * re-entered through their public methods, which repeat this check.
     */
    private fun runWithStoragePermissionOrLocalCheck(permissionCode: Int, runnable: () -> Unit) {
        if (AppHelper.hasPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (hasLocalBackup()) {
                runnable()
            } else {
                val txt = getString(R.string.backup_no_local)
                showSnackbar(txt)
            }
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissionCode)
        }
    }

    private fun startBackup(source: BackupSource) {
        // Locks the controls, then calls checkpoint on the database helper before the manager
        // starts the backup.
        setBackupInProgress(true)
        HelperFactory.getHelper().checkpoint()
        presenter!!.backup(source, object : BackupCallback {
            // With BackupSource.Both, each finish callback sets its own flag, and the screen
            // unlocks only when both are set. Example: local finishes first, giving localDone=true
            // and cloudDone=false, so the screen stays busy; cloud then finishes, both are true,
            // the screen unlocks and the date is saved. With Local or Cloud alone, the single
            // callback unlocks directly.
            private var localDone = false
            private var cloudDone = false

            override fun onLocalBackupFinished(success: Boolean) {
                // The result can arrive after the user has left the screen, whose view is gone.
                if (view == null) {
                    return
                }
                // A failure only adds a message; the analytics event, the panel refresh and the
                // completion bookkeeping below run whether or not the backup succeeded.
                if (!success) {
                    val txt = getString(R.string.backup_local_failed)
                    showSnackbar(txt)
                }
                val context = context!!
                AnalyticsTracker.trackEvent(
                    context, "backup",
                    AppHelper.createArgsBundle(
                        "create",
                        "local"
                    )
                )
                showLocalDetails()
                if (source == BackupSource.Both) {
                    localDone = true
                    checkBothDone()
                } else {
                    setBackupInProgress(false)
                    saveBackupDate()
                }
            }

            override fun onCloudBackupFinished(success: Boolean) {
                if (view == null) {
                    return
                }
                if (!success) {
                    showSnackbar(getString(R.string.backup_cloud_failed))
                }
                val context = context!!
                AnalyticsTracker.trackEvent(
                    context, "backup",
                    AppHelper.createArgsBundle(
                        "create",
                        "cloud"
                    )
                )
                loadCloudDetails()
                if (source == BackupSource.Both) {
                    cloudDone = true
                    checkBothDone()
                } else {
                    setBackupInProgress(false)
                    saveBackupDate()
                }
            }

            // The else branch leaves the screen busy, because the other half of a Both backup has
            // not reported yet.
            private fun checkBothDone() {
                if (localDone && cloudDone) {
                    setBackupInProgress(false)
                    saveBackupDate()
                } else {
                    setBackupInProgress(true)
                }
            }

            // Stores the current time, formatted with seconds, under key_backup_last_date. Neither
            // caller checks success first, so a failed run also records a date.
            private fun saveBackupDate() {
                val context = context!!
                val key = getString(R.string.key_backup_last_date)
                AppPreferences.putString(context, key, DateHelper.formatDateTimeSeconds(Calendar.getInstance().time))
            }
        })
    }

    override fun onDestroyView() {
        // Restores the navigation hidden in setupNavigation while the activity is still reachable.
        activity!!.findViewById<BottomNavigationViewEx>(R.id.navigation).visibility = View.VISIBLE
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.delete_backup) {
            val dialogFragment = DeleteBackupDialog()
            // The dialog's class name is used as the fragment tag.
            dialogFragment.show(fragmentManager!!, DeleteBackupDialog::class.java.name)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // grantResults is empty when the request was interrupted, so this counts as a denial.
            // On grant, 109 opens the file picker, 108 restores the latest backup, 111 calls
            // deleteLocalBackup, and 102 starts a backup. 110 has no follow-up action.
            102, 108, 109, 110, PERMISSION_REQUEST_DELETE -> if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                when (requestCode) {
                    109 -> requestBackupFilePick()
                    108 -> restoreLocalBackup()
                    PERMISSION_REQUEST_DELETE -> deleteLocalBackup()
                    102 -> {
                        val sw = requireView().findViewById<Switch>(R.id.backup_cloud)
                        startBackup(if (sw.isChecked) BackupSource.Both else BackupSource.Local)
                    }
                }
            } else {
                // The last argument is true when the system would not show a rationale now; after
                // a denial, that happens when the user has chosen not to be asked again.
                UiHelper.showSnackbar(
                    this, this.requireView().findViewById<TextView>(R.id.backup_details_title),
                    getString(R.string.error_permission_denied),
                    true,
                    !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )

                // Only denials for auto backup (110) and manual backup (102) uncheck the auto
                // switch, and its listener then stores false.
                if (requestCode == 110 || requestCode == 102) {
                    requireView().findViewById<Switch>(R.id.backup_auto).isChecked = false
                }
            }
        }
    }

    /**
     * Code 107 is the file picker started by chooseBackupFile. Every other code is passed to the
     * manager as a possible sign-in result, together with a success runnable and a failure
     * runnable.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 107) {
            setBackupInProgress(false)
            // A cancelled pick or an empty result restores nothing; the controls were already
            // unlocked above.
            if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.getData()
                if (uri != null) {
                    presenter!!.restoreFromUri(uri, object : OnBackupResultListener {
                        override fun onResult(result: RestoreResult) {
                            setBackupInProgress(false)
                        }
                    })
                }
            }
        } else {
            // After a successful sign-in it continues the operation that needed it: 2 refreshes
            // the cloud date, 3 deletes the cloud backup, 0 backs up to the cloud only and 1
            // restores from the cloud. It then checks the cloud switch, whose listener stores true
            // and loads the cloud date if the state changed.
            presenter!!.handleSignInResult(requestCode, resultCode, Runnable {
                setBackupInProgress(false)
                when (requestCode) {
                    REQUEST_CODE_CLOUD_DETAILS -> loadCloudDetails()
                    REQUEST_CODE_DELETE_CLOUD -> deleteCloudBackup()
                    REQUEST_CODE_CREATE_BACKUP_DRIVE -> startBackup(BackupSource.Cloud)
                    1 -> restoreCloudBackup()
                }
                val sw = requireView().findViewById<Switch>(R.id.backup_cloud)
                sw.isChecked = true
            }, Runnable {
                setBackupInProgress(false)
                val sw = requireView().findViewById<Switch>(R.id.backup_cloud)
                sw.isChecked = false
            })
        }
    }

    private fun showSnackbar(txt: String) {
        // Needs a live view; the backup callbacks check view for null before reaching here.
        Snackbar.make(this.view!!, txt, Snackbar.LENGTH_LONG).show()
    }

    /**
     * Has three states. A known date shows the cloud title and the formatted date. No date while
     * signed in shows the no-backup title and hides the details. Not signed in shows the no-backup
     * title with the not-authorized message.
     */
    private fun showCloudDetails(restoreCloudDate: Date?, signedIn: Boolean) {
        if (restoreCloudDate != null) {
            val title = requireView().findViewById<TextView>(R.id.backup_cloud_details_title)
            title.text = getString(R.string.backup_cloud)
            val details = requireView().findViewById<TextView>(R.id.backup_cloud_details)
            details.text = DateHelper.formatDateTimeSeconds(restoreCloudDate)
            details.visibility = View.VISIBLE
        } else {
            val title = requireView().findViewById<TextView>(R.id.backup_cloud_details_title)
            title.text = getString(R.string.backup_no_cloud)
            if (signedIn) {
                val details = requireView().findViewById<TextView>(R.id.backup_cloud_details)
                details.visibility = View.GONE
            } else {
                val details = requireView().findViewById<TextView>(R.id.backup_cloud_details)
                details.text = getString(R.string.backup_not_authorized)
                details.visibility = View.VISIBLE
            }
        }
    }

    /**
     * A single switch for the busy state. The share icon is enabled only when nothing is running
     * and a local backup exists. The switches become unclickable rather than disabled, so they
     * keep their look but ignore taps.
     */
    private fun setBackupInProgress(progress: Boolean) {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.backup_progress_bar)
        progressBar.visibility = if (progress) View.VISIBLE else View.INVISIBLE
        val btnCreate = requireView().findViewById<Button>(R.id.backup_create)
        btnCreate.isEnabled = !progress
        val btnRestore = requireView().findViewById<Button>(R.id.backup_restore)
        btnRestore.isEnabled = !progress
        val share = requireView().findViewById<ImageView>(R.id.backup_share)
        share.isEnabled = !progress && hasLocalBackup()
        val backupAuto = requireView().findViewById<Switch>(R.id.backup_auto)
        backupAuto.isClickable = !progress
        val backupCloud = requireView().findViewById<Switch>(R.id.backup_cloud)
        backupCloud.isClickable = !progress
    }

    private fun hasLocalBackup(): Boolean {
        val backupDbFile = presenter!!.getLocalDbFile()
        val legacyBackup = presenter!!.getLegacyBackupFile()

        // The legacy backup counts only when it is a regular file.
        var hasBackup = (backupDbFile.exists() && backupDbFile.isFile)

        if (!hasBackup) {
            hasBackup = (legacyBackup.exists() && legacyBackup.isFile)
        }
        return hasBackup
    }

    private fun chooseBackupFile() {
        val intent = Intent()
        // Accepts any MIME type; the chosen content URI comes back to onActivityResult with code
        // 107.
        intent.type = "*/*"
        intent.action = Intent.ACTION_GET_CONTENT
        val chooser = Intent.createChooser(intent, "")
        startActivityForResult(chooser, 107)
    }

    private fun shareBackup() {
        val sharer = Intent(Intent.ACTION_SEND)
        sharer.type = "application/pdf"
        sharer.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        val context = context!!
        // The file at BackupPaths.billsBackupPath is exposed through the FileProvider authority
        // packageName + ".file.provider". The read-grant flag above lets the receiving app open
        // the URI.
        val uri = FileProvider.getUriForFile(context, (context.packageName + ".file.provider"), File(BackupPaths.billsBackupPath))
        sharer.putExtra(Intent.EXTRA_STREAM, uri)

        val subject = String.format(
            "%s %s",
            getString(R.string.app_name), getString(R.string.fragment_backup_title)
        )
        // The subject becomes "<app name> <backup title> <timestamp>", while the chooser title
        // uses only the first two parts.
        val fileName = String.format(
            "%s %s",
            subject,
            DateHelper.formatDateTimeSeconds(Calendar.getInstance().time)
        )

        sharer.putExtra(Intent.EXTRA_SUBJECT, fileName)
        startActivity(Intent.createChooser(sharer, subject))
    }

    /**
     * Stays busy until the date arrives. A null date is shown as no cloud backup while signed in.
     * Results that arrive after the fragment is detached are dropped.
     */
    private fun loadCloudDetails() {
        setBackupInProgress(true)
        presenter!!.fetchBackupDate(object : DateCallback {
            override fun onDateReceived(date: Date?) {
                if (!isAdded) {
                    return
                }
                setBackupInProgress(false)
                showCloudDetails(date, true)
            }
        })
    }

    /**
     * Busy is set and cleared within this synchronous call. The share icon is tinted with the
     * accent color when a backup exists and light gray otherwise.
     */
    private fun showLocalDetails() {
        setBackupInProgress(true)

        if (hasLocalBackup()) {
            val share = requireView().findViewById<ImageView>(R.id.backup_share)
            val filterBackground = share.drawable
            ViewHelper.tintDrawable(filterBackground, ContextCompat.getColor(context!!, R.color.colorAccent))

            val title = requireView().findViewById<TextView>(R.id.backup_details_title)
            title.text = getString(R.string.backup_local)

            // Shows the database file when it exists, otherwise the legacy backup, as its
            // modified time, a newline and its absolute path.
            val backup = if (presenter!!.getLocalDbFile().exists()) presenter!!.getLocalDbFile() else presenter!!.getLegacyBackupFile()
            val details = requireView().findViewById<TextView>(R.id.backup_details)
            details.text = (DateHelper.formatDateTimeSeconds(Date(backup.lastModified())) + "\n" + backup.absolutePath)
            details.visibility = View.VISIBLE
        } else {
            val share = requireView().findViewById<ImageView>(R.id.backup_share)
            val filterBackground = share.drawable
            ViewHelper.tintDrawable(filterBackground, ContextCompat.getColor(context!!, R.color.icon_gray_light))

            val title = requireView().findViewById<TextView>(R.id.backup_details_title)
            title.text = getString(R.string.backup_no_local)

            val details = requireView().findViewById<View>(R.id.backup_details)
            details.visibility = View.GONE
        }
        setBackupInProgress(false)
    }

    /**
     * Also reached from onActivityResult after a sign-in with REQUEST_CODE_DELETE_CLOUD.
     */
    fun deleteCloudBackup() {
        setBackupInProgress(true)
        presenter!!.deleteCloudBackup(object : ExistenceCallback {
            override fun onResult(deleted: Boolean) {
                // The result is ignored; the displayed cloud date is refreshed either
                // way.
                loadCloudDetails()
            }
        })
    }

    /**
     * A missing permission is requested with code 111. After the deletion, showLocalDetails
     * rebuilds the panel and ends by unlocking the controls.
     */
    fun deleteLocalBackup() {
        runWithStoragePermissionOrLocalCheck(PERMISSION_REQUEST_DELETE) {
            setBackupInProgress(true)
            presenter!!.deleteBackups(object : ExistenceCallback {
                override fun onResult(deleted: Boolean) {
                    showLocalDetails()
                }
            })
        }
    }

    /**
     * Also reached from onActivityResult after a sign-in with code 1. It unlocks the controls and
     * calls WidgetsLoader.reload once any result arrives.
     */
    fun restoreCloudBackup() {
        presenter!!.restoreFromCloud(object : OnBackupResultListener {
            override fun onResult(result: RestoreResult) {
                setBackupInProgress(false)
                WidgetsLoader.reload()
            }
        })
    }

    /**
     * A missing permission is requested with code 109; a grant calls this method again, which then
     * opens the picker.
     */
    fun requestBackupFilePick() {
        if (AppHelper.hasPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            chooseBackupFile()
        } else {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 109)
        }
    }

    /**
     * A missing permission is requested with code 108; a grant re-enters here, and the
     * local-backup check applies again.
     */
    fun restoreLocalBackup() {
        runWithStoragePermissionOrLocalCheck(108) {
            setBackupInProgress(true)
            presenter!!.restoreLatest(object : OnBackupResultListener {
                override fun onResult(result: RestoreResult) {
                    setBackupInProgress(false)
                }
            })
        }
    }

    /**
     * Permission codes (102 and 108–111) return through onRequestPermissionsResult. Sign-in codes
     * (0–3) and the picker code 107 return through onActivityResult. Only some of them are named
     * here; the rest are written inline.
     */
    companion object {
        //permission codes
        private const val PERMISSION_REQUEST_DELETE = 111

        private const val REQUEST_CODE_CREATE_BACKUP_DRIVE = 0
        private const val REQUEST_CODE_CLOUD_DETAILS = 2
        private const val REQUEST_CODE_DELETE_CLOUD = 3
    }
}
