/*
 * AsyncTask that archives the notes folder in the app's data directory into the external backup
 * file at BackupPaths.billsBackupPath, and returns BackupArchiver's result.
 */
package com.meldaro.diaries.services.cloud.drive.tasks

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.services.cloud.backup.BackupArchiver
import com.meldaro.diaries.cloud.drive.BackupPaths
import com.meldaro.diaries.util.Logger
import java.io.File
import java.io.IOException

open class LocalBackupTask(private val context: Context) :
    AsyncTask<Void, Void, Boolean>() {

    override fun doInBackground(vararg param: Void?): Boolean {
        try {
            return BackupArchiver.backup(
                context,
                context.applicationInfo.dataDir + File.separator + "notes",
                BackupPaths.billsBackupPath
            )
        } catch (e: IOException) {
            // An IOException is logged and turned into false, so the caller gets a failed result
            // instead of a crash.
            Logger.logException(e)
        }
        return false
    }
}
