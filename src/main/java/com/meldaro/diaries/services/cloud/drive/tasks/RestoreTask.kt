/*
 * AsyncTask that replaces the app database with one taken from a backup. doInBackground picks the
 * source: the Uri given to the constructor, or the backup files in external storage when that Uri
 * is null. Each path yields a source Uri and a staging path in the databases directory.
 * restoreFromFile copies the source there, checks it with DatabaseValidator, releases the open
 * helper, deletes diaries.db and renames the staged file into its place.
 */
package com.meldaro.diaries.services.cloud.drive.tasks

import android.content.Context
import android.net.Uri
import android.os.AsyncTask
import androidx.core.content.FileProvider
import com.meldaro.diaries.services.cloud.backup.BackupArchiver
import com.meldaro.diaries.services.cloud.backup.DatabaseValidator
import com.meldaro.diaries.cloud.drive.BackupPaths
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.services.cloud.drive.support.RestoreResult
import com.meldaro.diaries.util.Logger
import com.meldaro.library.utils.FileUtils
import java.io.File

open class RestoreTask(private val context: Context, private val fileUri: Uri?) :
    AsyncTask<Void, Void, RestoreResult>() {

    /**
     * Any exception, such as a null stream reaching a !! or a failed archive restore, is logged
     * and reported as Failed.
     */
    override fun doInBackground(vararg param: Void?): RestoreResult {
        try {
            return if (fileUri != null) {
                restoreFromUri()
            } else restoreFromLocal()
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return RestoreResult.Failed
    }

    private val appFolder: String
        get() = context.applicationInfo.dataDir + File.separator

    private fun restoreFromLocal(): RestoreResult {
        val backupFile = File(BackupPaths.billsBackupPath)
        val oldBackupFile = File(BackupPaths.legacyBackupPath)

        val databasePath: String
        val backupPath: Uri

        // The newer .data archive wins over the legacy file when both exist.
        if (backupFile.exists()) {
            BackupArchiver.restore(backupFile.path, File(appFolder))
            // The archive unpacks into the data directory, and its diaries.db becomes the copy
            // source; bills_backup.data is only the staging name.
            databasePath = BackupPaths.resolveDatabasePath(context, "bills_backup.data")
            backupPath = Uri.fromFile(File(appFolder, "diaries.db"))
        } else if (oldBackupFile.exists()) {
            // A legacy backup is copied straight from external storage as a database file, without
            // unpacking.
            databasePath = BackupPaths.resolveDatabasePath(context, "bills.backup")
            backupPath = Uri.fromFile(File(BackupPaths.legacyBackupPath))
        } else {
            return reportBadExtension()
        }
        return restoreFromFile(backupPath, databasePath)
    }

    private fun restoreFromUri(): RestoreResult {
        var newFileName = fileUri.toString()
        val databasePath: String
        val backupPath: Uri
        if (isDataFile(newFileName)) {
            val backup = File(context.cacheDir, "tempBackup.data")
            if (backup.exists()) {
                backup.delete()
            }
            newFileName = backup.path
            // The copy goes through this app's FileProvider, whose authority is the package name
            // plus .file.provider, into a temp file in the cache directory.
            val uri = FileProvider.getUriForFile(
                context, context.packageName + ".file.provider", backup
            )
            val output = context.contentResolver.openOutputStream(uri)
            val fileStream = context.contentResolver.openInputStream(fileUri!!)!!

            // Copies with an 8 KiB buffer (8 * 1024 bytes), and closes both streams.
            fileStream.use { input -> output!!.use { input.copyTo(it, 8 * 1024) } }

            BackupArchiver.restore(newFileName, File(appFolder))
            backup.delete()

            databasePath = BackupPaths.resolveDatabasePath(context, "bills_backup.data")
            backupPath = Uri.fromFile(File(appFolder, "diaries.db"))
        } else if (isBackupFile(newFileName)) {
            databasePath = BackupPaths.resolveDatabasePath(context, "bills.backup")
            backupPath = fileUri!!
        } else return reportBadExtension()
        return restoreFromFile(backupPath, databasePath)
    }

    private fun isBackupFile(fileName: String): Boolean {
        return fileName.endsWith(".backup")
    }

    private fun isDataFile(fileName: String): Boolean {
        return fileName.endsWith(".data")
    }

    private fun reportBadExtension(): RestoreResult {
        Logger.logMessage("Incorrect file extension: $fileUri")
        return RestoreResult.Failed
    }

    private fun restoreFromFile(backupPath: Uri, databasePath: String): RestoreResult {
        val output = File(databasePath)
        val fileStream = context.contentResolver.openInputStream(backupPath)
        // A failed copy ends here with Failed, before the current database is touched.
        return if (FileUtils.copyToFile(fileStream, output)) {
            if (DatabaseValidator.isValidDatabase(context, databasePath)) {
                // The open helper is closed before its file goes; the result handler reopens it.
                // If the current database can't be deleted, the staged file is not moved into
                // place.
                HelperFactory.releaseHelper()
                if (context.deleteDatabase("diaries.db")) {
                    if (File(databasePath).renameTo(File(BackupPaths.getDatabasePath(context)))) {
                        RestoreResult.Success
                    } else {
                        RestoreResult.Failed
                    }
                } else {
                    RestoreResult.Failed
                }
            } else {
                // An invalid staged copy is removed so it does not linger in the databases
                // directory, and the current database stays untouched.
                File(databasePath).delete()
                RestoreResult.InvalidDB
            }
        } else {
            RestoreResult.Failed
        }
    }
}
