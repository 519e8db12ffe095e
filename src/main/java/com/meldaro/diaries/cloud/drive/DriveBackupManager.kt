/*
 * Backs up and restores the app's data, both on the device and in the Drive app folder, and
 * manages the Google sign-in that the cloud work needs. Every cloud method needs driveClient. When
 * it is null, the method launches sign-in with its own request code and returns; the host passes
 * the activity result to handleSignInResult, which builds the client but does not rerun the
 * action. A backup first stores profile photos in the database as blobs and checkpoints it. For
 * the cloud it then deletes every file in the app folder and uploads a fresh archive, while a
 * local backup task runs on the thread pool. Restores close the shared database helper before
 * overwriting its file, and handleRestoreResult reopens it, reports the result and, when a
 * fragment is present, exports photos and restarts the app.
 */
package com.meldaro.diaries.cloud.drive

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.drive.Drive
import com.google.android.gms.drive.DriveContents
import com.google.android.gms.drive.DriveFile
import com.google.android.gms.drive.DriveFolder
import com.google.android.gms.drive.DriveResourceClient
import com.google.android.gms.drive.MetadataBuffer
import com.google.android.gms.drive.MetadataChangeSet
import com.google.android.gms.drive.metadata.CustomPropertyKey
import com.google.android.gms.drive.query.Query
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.material.snackbar.Snackbar
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.services.cloud.backup.BackupArchiver
import com.meldaro.diaries.services.cloud.drive.listeners.BackupCallback
import com.meldaro.diaries.services.cloud.drive.listeners.DateCallback
import com.meldaro.diaries.services.cloud.drive.listeners.ExistenceCallback
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupResultListener
import com.meldaro.diaries.services.cloud.drive.listeners.OnBackupStatusListener
import com.meldaro.diaries.services.cloud.drive.listeners.SyncCallback
import com.meldaro.diaries.services.cloud.drive.support.BackupSource
import com.meldaro.diaries.services.cloud.drive.support.ProfilePhotoExporter
import com.meldaro.diaries.services.cloud.drive.support.RestoreResult
import com.meldaro.diaries.services.cloud.drive.tasks.LocalBackupTask
import com.meldaro.diaries.services.cloud.drive.tasks.RestoreTask
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.ui.support.AppRestart
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.Logger
import com.meldaro.library.utils.FileUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Calendar

/**
 * The fragment may be null. In that case sign-in intents, snackbars and the post-restore steps are
 * skipped, while file, preference and database work still runs through context.
 */
class DriveBackupManager(private val fragment: BackupFragment?, private val context: Context) {

    /**
     * This is set after a successful silent sign-in or an accepted sign-in result. It is cleared
     * on sign-out or on a failed sync, and every public cloud method checks it for null before any
     * Drive call.
     */
    private var driveClient: DriveResourceClient? = null
    /**
     * The sign-in client is built once, on first use, and the same instance is reused for sign-in,
     * silent sign-in and sign-out.
     */
    private val signInClientLazy = lazy { buildSignInClient() }

    /**
     * deleteBackups removes this file together with the legacy file below.
     */
    fun getLocalDbFile(): File = File(BackupPaths.billsBackupPath)

    fun getLegacyBackupFile(): File = File(BackupPaths.legacyBackupPath)

    private fun resolveSignInClient(): GoogleSignInClient = signInClientLazy.value

    fun signOut() {
        // The client is cleared only when sign-out succeeds, so later cloud calls go back through
        // sign-in.
        resolveSignInClient().signOut().addOnSuccessListener(OnSuccessListener { driveClient = null })
    }

    fun handleSignInResult(
        requestCode: Int,
        resultCode: Int,
        success: Runnable,
        failed: Runnable
    ): Boolean {
        // All four request codes used by the cloud methods count as Drive requests. For example,
        // requestCode 5 with RESULT_OK still runs failed and returns false.
        val isDriveRequest = when (requestCode) {
            REQUEST_CODE_SIGN_IN, REQUEST_CODE_RESTORE,
            REQUEST_CODE_CHECK_CLOUD, REQUEST_CODE_CHECK_DATE -> true
            else -> false
        }
        if (!isDriveRequest || resultCode != Activity.RESULT_OK) {
            failed.run()
            return false
        }
        // After an OK result a signed-in account is assumed to exist; the !! throws if there is
        // none.
        val account = GoogleSignIn.getLastSignedInAccount(context)!!
        // Drive's local data is synced before the resource client is built. The client is set, and
        // success runs, only when that sync succeeds.
        Drive.getDriveClient(context, account).requestSync()
            .addOnSuccessListener(OnSuccessListener {
                val currentAccount = GoogleSignIn.getLastSignedInAccount(context)!!
                driveClient = Drive.getDriveResourceClient(context, currentAccount)
                success.run()
            })
            .addOnFailureListener(OnFailureListener {
                driveClient = null
                failed.run()
            })
        // True means the result was handled here, even though success or failed runs later, once
        // the sync completes.
        return true
    }

    fun startSignInForResult(requestCode: Int) {
        // With no fragment there is nothing to launch from, so the calling cloud method ends
        // without giving its callback any result.
        if (fragment == null) return
        val intent = resolveSignInClient().signInIntent
        fragment.startActivityForResult(intent, requestCode)
    }

    fun restoreFromUri(uri: Uri?, listener: OnBackupResultListener?) {
        // The restore work runs on the thread pool, and onPostExecute runs on the main thread. The
        // !! assumes the task always produces a result.
        val task = object : RestoreTask(context, uri) {
            public override fun onPostExecute(result: RestoreResult?) {
                handleRestoreResult(result!!, listener, BackupSource.Local)
            }
        }
        AppHelper.executeOnThreadPool(task)
    }

    fun restoreLatest(listener: OnBackupResultListener?) {
        // This takes the same path as restoreFromUri, with a null uri passed to RestoreTask.
        restoreFromUri(null, listener)
    }

    fun deleteBackups(callback: ExistenceCallback) {
        // The reported result reflects only the database file, not the legacy backup file.
        val deletedDb = getLocalDbFile().delete()
        getLegacyBackupFile().delete()
        callback.onResult(deletedDb)
    }

    fun signIn(listener: OnBackupStatusListener?) {
        // Silent sign-in reuses a previous grant without showing any UI. On success the Drive
        // resource client is built from the returned account.
        val signInAccountTask = resolveSignInClient().silentSignIn()
        signInAccountTask
            .addOnSuccessListener(OnSuccessListener {
                driveClient = Drive.getDriveResourceClient(context, it)
                listener?.success()
            })
            .addOnFailureListener(OnFailureListener { listener?.failed() })
    }

    fun backup(backupType: BackupSource?, callback: BackupCallback) {
        // Blobs must be written first so that both the cloud archive and the local copy include
        // the profile photos.
        storeAllAvatars()
        // The blobs just stored go into the database file itself before it is archived.
        HelperFactory.getHelper().checkpoint()

        // The cloud path is asynchronous and the local task starts right after it. With Both, the
        // two callback methods can therefore arrive in either order.
        if (backupType == BackupSource.Cloud || backupType == BackupSource.Both) {
            deleteOldBackups(callback)
        }
        if (backupType == BackupSource.Local || backupType == BackupSource.Both) {
            val task = object : LocalBackupTask(context) {
                public override fun onPostExecute(result: Boolean?) {
                    callback.onLocalBackupFinished(result!!)
                }
            }
            AppHelper.executeOnThreadPool(task)
        }
    }

    private fun storeAllAvatars() {
        // Only profiles with a non-empty avatar file name are re-encoded; the others keep their
        // stored blob.
        val profiles = HelperFactory.getHelper().getAll(Profile::class)
        for (p in profiles) {
            val name = p.avatar
            if (name != null && name.isNotEmpty()) {
                storeAvatarBlob(p)
            }
        }
    }

    private fun storeAvatarBlob(profile: Profile) {
        val dataDir = context.filesDir
        // The avatar value is a file name under filesDir. If that file is missing, the profile is
        // left unchanged.
        val metaFile = File(dataDir, profile.avatar!!)
        if (!metaFile.exists()) return
        val fileBitmap = BitmapFactory.decodeFile(metaFile.absolutePath, null)
        val os = ByteArrayOutputStream()
        // PNG is lossless, so the quality value of 100 has no effect here. The whole bitmap is
        // re-encoded into the byte array.
        fileBitmap.compress(Bitmap.CompressFormat.PNG, 100, os)
        profile.imageBlob = os.toByteArray()
        // The bitmap's pixel memory is released once its bytes are copied, before the profile row
        // is updated with the new blob.
        fileBitmap.recycle()
        HelperFactory.getHelper().update(profile, Profile::class)
    }

    // Removes everything from the app folder before uploading a fresh backup
    private fun deleteOldBackups(callback: BackupCallback) {
        // Sign-in is launched and the callback gets no result; a later handleSignInResult does not
        // resume the backup.
        if (driveClient == null) {
            startSignInForResult(REQUEST_CODE_SIGN_IN)
            return
        }
        // The app folder is fetched first, and its children are listed in a continuation that
        // needs the folder.
        driveClient!!.getAppFolder().continueWithTask(Continuation<DriveFolder, Task<MetadataBuffer>> { task ->
            val appFolder = task.result
            driveClient!!.listChildren(appFolder!!)
        }).addOnSuccessListener(OnSuccessListener { metadata ->
            val size = metadata.count
            // Every child is deleted, whatever its title. The upload starts without waiting for
            // the delete tasks to finish.
            for (i in 0 until size) {
                val file = metadata[i].driveId.asDriveFile()
                driveClient!!.delete(file)
            }
            // The buffer is released once every driveId has been read from it.
            metadata.release()
            uploadBackupToDrive(callback)
        }).addOnFailureListener(OnFailureListener { callback.onCloudBackupFinished(false) })
    }

    private fun uploadBackupToDrive(callback: BackupCallback) {
        // Both tasks start at once, and whenAll below waits for the two of them.
        val appFolderTask = driveClient!!.getAppFolder()
        val createContentsTask = driveClient!!.createContents()
        val backupPath = BackupPaths.getCloudDir(context)
        val internalPath = context.applicationInfo.dataDir + File.separator + "notes"

        Tasks.whenAll(appFolderTask, createContentsTask)
            .continueWithTask(AsyncTask.THREAD_POOL_EXECUTOR, Continuation<Void, Task<DriveFile>> {
                val parent = appFolderTask.result as DriveFolder?
                val contents = createContentsTask.result as DriveContents?
                BackupArchiver.backup(
                    context,
                    internalPath,
                    backupPath + File.separator + "bills_cloud_backup.data"
                )
                // This points to the same file the archiver was just told to write, in the cloud
                // staging directory.
                val outputFile = File(backupPath, "bills_cloud_backup.data")

                // The archive's bytes are copied into the new Drive contents; use closes both
                // streams, even when the copy throws.
                FileInputStream(outputFile).use { fis ->
                    contents?.outputStream.use { outputStream ->
                        fis.copyTo(outputStream!!)
                    }
                }
                // This public property holds the backup time, which fetchBackupDate reads back and
                // parses.
                val propertyKey = CustomPropertyKey("backup_date", CustomPropertyKey.PUBLIC)
                val changeSet = MetadataChangeSet.Builder()
                    .setTitle("bills_cloud_backup.data")
                    .setMimeType("application/zip")
                    .setCustomProperty(propertyKey, DateHelper.formatDateTimeSeconds(Calendar.getInstance().time))
                    .setStarred(true)
                    .build()
                // The task returned by createFile decides whether the success listener or the
                // failure listener below runs.
                driveClient!!.createFile(parent!!, changeSet, contents)
            })
            .addOnSuccessListener(OnSuccessListener<DriveFile> {
                // The staging file is removed on both outcomes. The directory delete only succeeds
                // if nothing else is left in it.
                File(backupPath, "bills_cloud_backup.data").delete()
                File(backupPath).delete()
                callback.onCloudBackupFinished(true)
            })
            .addOnFailureListener(OnFailureListener {
                File(backupPath, "bills_cloud_backup.data").delete()
                File(backupPath).delete()
                callback.onCloudBackupFinished(false)
            })
    }

    fun fetchBackupDate(listener: DateCallback) {
        if (driveClient == null) {
            startSignInForResult(REQUEST_CODE_CHECK_DATE)
            return
        }
        // This flag is set when the archive is found, so the fallback search for an older database
        // file is skipped.
        var archivePresent = false
        queryBackupFiles().addOnSuccessListener(OnSuccessListener { task ->
            task.addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadata ->
                if (metadata.count > 0) {
                    // The first file with a matching title wins, and its backup_date property
                    // becomes the reported date.
                    for (m in metadata) {
                        if (m.getTitle() == "bills_cloud_backup.data") {
                            archivePresent = true
                            val propertyKey =
                                CustomPropertyKey("backup_date", CustomPropertyKey.PUBLIC)
                            val res = m.customProperties[propertyKey]
                            listener.onDateReceived(DateHelper.parseDateTime(res))
                            break
                        }
                    }
                    // Older backups stored the bare database file under the name diaries.db, and
                    // that file is used when no archive exists.
                    if (!archivePresent) {
                        for (m in metadata) {
                            if (m.getTitle() == "diaries.db") {
                                val propertyKey =
                                    CustomPropertyKey("backup_date", CustomPropertyKey.PUBLIC)
                                val res = m.customProperties[propertyKey]
                                listener.onDateReceived(DateHelper.parseDateTime(res))
                                break
                            }
                        }
                    }
                } else {
                    // An empty app folder is reported as having no backup date.
                    listener.onDateReceived(null)
                }
                // The buffer is released on every path that reaches the inner listener.
                metadata.release()
            })
        })
            .addOnFailureListener(OnFailureListener {
                // This handles only a failure of the outer app-folder step, reporting it as having
                // no date.
                listener.onDateReceived(null)
            })
    }

    fun deleteCloudBackup(callback: ExistenceCallback) {
        if (driveClient == null) {
            startSignInForResult(REQUEST_CODE_CHECK_CLOUD)
            return
        }
        queryBackupFiles().addOnSuccessListener(OnSuccessListener { task ->
            task.addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                if (metadataBuffer.count > 0) {
                    for (m in metadataBuffer) {
                        // Both the archive and the older database file are deleted. Each delete
                        // reports separately, so when both exist the callback gets two results.
                        if (m.getTitle() == "bills_cloud_backup.data" || m.getTitle() == "diaries.db") {
                            val file = m.driveId.asDriveFile()
                            driveClient!!.delete(file)
                                .addOnCompleteListener(OnCompleteListener {
                                    callback.onResult(it.isSuccessful)
                                })
                        }
                    }
                } else {
                    // Nothing to delete in an empty app folder is reported as false, with a
                    // message when a fragment view is shown.
                    showSnackbar(R.string.backup_no_cloud)
                    callback.onResult(false)
                }
                metadataBuffer.release()
            })
                .addOnFailureListener(OnFailureListener { callback.onResult(false) })

        })
    }

    fun restoreFromCloud(listener: OnBackupResultListener?) {
        if (driveClient == null) {
            startSignInForResult(REQUEST_CODE_RESTORE)
            return
        }
        // This flag is set by the archive branch, so the fallback to diaries.db below does not run
        // as well.
        var archivePresent = false
        queryBackupFiles()
            .addOnSuccessListener(OnSuccessListener { task ->
                task.addOnSuccessListener(OnSuccessListener<MetadataBuffer> { metadataBuffer ->
                    if (metadataBuffer.count > 0) {
                        for (m in metadataBuffer) {
                            if (m.getTitle() == "bills_cloud_backup.data") {
                                archivePresent = true
                                driveClient!!.openFile(
                                    m.driveId.asDriveFile(), DriveFile.MODE_READ_ONLY
                                )
                                    .addOnSuccessListener(OnSuccessListener {
                                        try {
                                            val path = BackupPaths.getCloudDir(context)
                                            val destFile = File(path, "bills_cloud_backup.data")
                                            // mkdirs creates the whole path, including the file
                                            // name as a directory. delete then removes only that
                                            // last empty directory, so the parent folders are left
                                            // in place for createNewFile.
                                            destFile.mkdirs()
                                            destFile.delete()
                                            destFile.createNewFile()
                                            // write the contents of the file you read above to dest_file
                                            it.inputStream.use { readStream ->
                                                FileOutputStream(destFile).use { writeStream -> readStream.copyTo(writeStream) }
                                            }
                                            // This is the app data directory with a trailing
                                            // separator. For example, "/data/user/0/app" becomes
                                            // "/data/user/0/app/".
                                            val dataDir =
                                                String.format(
                                                    "%s%s",
                                                    context.applicationInfo.dataDir,
                                                    File.separator
                                                )
                                            // The downloaded archive is unpacked into the app data
                                            // directory; the copy below expects diaries.db to be
                                            // among its entries.
                                            BackupArchiver.restore(destFile.path, File(dataDir))
                                            // The staging file and its directory are removed
                                            // before the database copy starts.
                                            val backupFile =
                                                File(BackupPaths.getCloudDir(context), "bills_cloud_backup.data")
                                            backupFile.delete()
                                            val cloudDir = File(BackupPaths.getCloudDir(context))
                                            cloudDir.delete()
                                            // diaries.db comes from the unpacked archive and is
                                            // copied over the path the helper opens.
                                            val dbFile = File(dataDir, "diaries.db")
                                            val dstFile = File(BackupPaths.getDatabasePath(context))
                                            // The open helper is closed before its file is
                                            // overwritten; handleRestoreResult reopens it.
                                            HelperFactory.releaseHelper()
                                            val fis = context.contentResolver
                                                .openInputStream(Uri.fromFile(dbFile))
                                            FileUtils.copy(fis, dstFile)
                                            // Success reopens the helper against the new file,
                                            // then exports photos and restarts the app when a
                                            // fragment is present.
                                            handleRestoreResult(
                                                RestoreResult.Success,
                                                listener,
                                                BackupSource.Cloud
                                            )
                                        } catch (e: Exception) {
                                            Logger.logException(e)
                                            // With no source given, a failure only rebuilds the
                                            // helper, notifies the listener and shows a message.
                                            handleRestoreResult(RestoreResult.Failed, listener)
                                        }
                                    })
                            }
                        }
                        // Falls back to a plain database file from older backups
                        if (!archivePresent) {
                            for (m in metadataBuffer) {
                                if (m.getTitle() == "diaries.db") {
                                    // The bare database file is streamed straight over the live
                                    // database path; nothing is staged or unpacked.
                                    driveClient!!.openFile(
                                        m.driveId.asDriveFile(), DriveFile.MODE_READ_ONLY
                                    )
                                        .addOnSuccessListener(OnSuccessListener {
                                            try {
                                                val dstFile =
                                                    File(BackupPaths.getDatabasePath(context))
                                                // The helper is closed before the file it has open
                                                // is deleted and rewritten.
                                                HelperFactory.releaseHelper()
                                                dstFile.delete()
                                                // write the contents of the file you read above to dest_file
                                                it.inputStream.use { readStream ->
                                                    FileOutputStream(dstFile).use { writeStream -> readStream.copyTo(writeStream) }
                                                }
                                                handleRestoreResult(
                                                    RestoreResult.Success,
                                                    listener,
                                                    BackupSource.Cloud
                                                )
                                            } catch (e: Exception) {
                                                Logger.logException(e)
                                                handleRestoreResult(
                                                    RestoreResult.Failed,
                                                    listener
                                                )
                                            }
                                        })
                                    // Releasing here and returning ends the handler after the
                                    // first diaries.db, and skips the release at the end of the
                                    // handler.
                                    metadataBuffer.release()
                                    return@OnSuccessListener
                                }
                            }
                        }
                    } else {
                        // This path bypasses handleRestoreResult, so the helper is not rebuilt and
                        // no restart happens; only the listener and the snackbar hear of it.
                        showSnackbar(R.string.backup_no_cloud)
                        listener?.onResult(RestoreResult.Failed)
                    }
                    metadataBuffer.release()
                })
                    .addOnFailureListener(OnFailureListener { handleRestoreResult(RestoreResult.Failed, listener) })
            })
    }

    /**
     * The listener is notified before the fragment check, so a manager with no fragment still
     * reports the result but skips exporting photos, restarting and showing snackbars.
     */
    private fun handleRestoreResult(
        result: RestoreResult,
        restoreListener: OnBackupResultListener?,
        source: BackupSource? = null
    ) {
        // The helper is rebuilt first, against the restored database if there is one, since a
        // restore closes it. Photos are exported from it, and the restart comes last.
        HelperFactory.setHelper(context)
        restoreListener?.onResult(result)
        if (fragment == null) return
        // Only Success leads to a restart. InvalidDB gets its own message, and every other result
        // gets the generic failure message.
        when (result) {
            RestoreResult.Success -> {
                ProfilePhotoExporter(context).exportAll()
                // The event label is "cloud" only for cloud restores. restoreFromUri passes Local,
                // which gives "local".
                val analyticsArgs = AppHelper.createArgsBundle(
                    ANALYTICS_RESTORED, if (source == BackupSource.Cloud) "cloud" else "local"
                )
                AnalyticsTracker.trackEvent(context, ANALYTICS_CATEGORY, analyticsArgs)
                AppRestart.restart(context)
            }

            RestoreResult.InvalidDB -> showSnackbar(R.string.backup_invalid_file)
            else -> showSnackbar(R.string.backup_restore_failed)
        }
    }

    private fun showSnackbar(resId: Int) {
        val fragment = this.fragment ?: return
        // A message is shown only while the fragment is attached and has a view; otherwise nothing
        // is shown.
        if (fragment.isAdded && fragment.view != null) {
            Snackbar.make(fragment.view!!, resId, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun buildSignInClient(): GoogleSignInClient {
        // The only extra scope requested is the app-folder scope, so Drive access covers only the
        // app's own hidden folder.
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestScopes(Drive.SCOPE_APPFOLDER)
            .build()
        return GoogleSignIn.getClient(context, options)
    }

    /**
     * continueWith wraps the query task as a result rather than chaining it. Callers therefore add
     * a listener to the inner task, and a failure of the inner query reaches only that inner
     * listener.
     */
    private fun queryBackupFiles(): Task<Task<MetadataBuffer>> =
        driveClient!!.getAppFolder()
            .continueWith(Continuation<DriveFolder, Task<MetadataBuffer>> { task ->
                val appFolder = task.result
                // A query built with no filters matches every child of the app folder, and the
                // callers then pick files by title.
                val query = Query.Builder().build()
                driveClient!!.queryChildren(appFolder!!, query)
            })

    companion object {
        private const val ANALYTICS_CATEGORY = "backup"
        private const val ANALYTICS_RESTORED = "restored"
        // Each cloud action launches sign-in with its own code, and handleSignInResult accepts all
        // four.
        private const val REQUEST_CODE_SIGN_IN = 0
        private const val REQUEST_CODE_RESTORE = 1
        private const val REQUEST_CODE_CHECK_DATE = 2
        private const val REQUEST_CODE_CHECK_CLOUD = 3
    }

    /**
     * The cloud preference chooses between a silent sign-in followed by cloud and local backups,
     * and a local backup alone.
     */
    fun synchronize(onFailure: Runnable) {
        val isBackupToCloudEnabled =
            AppPreferences.isBackupToCloud(context)
        if (isBackupToCloudEnabled) {
            // If silent sign-in fails, only a local backup runs, and onFailure runs at once
            // without waiting for it.
            signIn(object : OnBackupStatusListener {
                override fun failed() {
                    // Here the plain SyncCallback is used, so the result of this local backup is
                    // handled only by that class.
                    val syncCallback: BackupCallback = SyncCallback()
                    backup(BackupSource.Local, syncCallback)
                    onFailure.run()
                }

                override fun success() {
                    val callback: BackupCallback = object : BackupCallback {
                        // Each flag records one half; the last backup date is saved only after
                        // both succeed, in any order. onFailure runs only from the failure
                        // branches.
                        private var cloudDone: Boolean = false
                        private var localDone: Boolean = false

                        override fun onCloudBackupFinished(result: Boolean) {
                            if (result) {
                                cloudDone = true
                                saveDateIfBothDone()
                            } else {
                                onFailure.run()
                            }
                        }

                        override fun onLocalBackupFinished(result: Boolean) {
                            if (result) {
                                localDone = true
                                saveDateIfBothDone()
                            } else {
                                onFailure.run()
                            }
                        }

                        private fun saveDateIfBothDone() {
                            if (cloudDone && localDone) {
                                val prefKey =
                                    context.getString(R.string.key_backup_last_date)
                                AppPreferences.putString(
                                    context,
                                    prefKey,
                                    DateHelper.formatDateTimeSeconds(
                                        Calendar.getInstance().time
                                    )
                                )
                            }
                        }
                    }
                    // Both runs the cloud path (delete old files, then upload) and the local task,
                    // and the callback above joins the two results.
                    backup(BackupSource.Both, callback)
                }
            })
        } else {
            // The last backup date is saved on local success; onFailure runs only when the
            // local backup fails.
            val callback: SyncCallback = object : SyncCallback() {
                override fun onLocalBackupFinished(result: Boolean) {
                    if (result) {
                        val prefKey =
                            context.getString(R.string.key_backup_last_date)
                        AppPreferences.putString(
                            context,
                            prefKey,
                            DateHelper.formatDateTimeSeconds(Calendar.getInstance().time)
                        )
                    } else {
                        onFailure.run()
                    }
                }
            }
            // Only the local backup runs, and no Drive client or sign-in is involved.
            backup(BackupSource.Local, callback)
        }
    }
}
