/*
 * Builds file paths for backups: two backup files under a Bills folder on external storage,
 * database files through Context.getDatabasePath, and a cloud folder inside the app's data
 * directory.
 */
package com.meldaro.diaries.cloud.drive

import android.content.Context
import android.os.Environment
import java.io.File

object BackupPaths {

    val billsBackupPath: String
        get() = backupDir + "bills_backup.data"

    fun getDatabasePath(context: Context): String = resolveDatabasePath(context, "diaries.db")

    val legacyBackupPath: String
        get() = backupDir + "bills.backup"

    fun getCloudDir(context: Context): String = context.applicationInfo.dataDir + File.separator + "cloud"

    /**
     * Ends with a slash so callers append bare file names, giving for example
     * .../Bills/bills_backup.data.
     */
    private val backupDir: String
        get() = Environment.getExternalStorageDirectory().path + "/Bills/"

    fun resolveDatabasePath(context: Context, databaseName: String): String = context.getDatabasePath(databaseName).path
}
