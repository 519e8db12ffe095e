package com.meldaro.diaries.services.cloud.backup

import android.content.Context
import android.database.DatabaseErrorHandler
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.db.SqliteAndroidDatabaseType
import com.j256.ormlite.table.DatabaseTableConfig
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.util.Logger

object DatabaseValidator {

    /**
     * True when the file at path opens read-only as an SQLite database holding the app's profile
     * and reminder tables; false on any error. The file is never changed, not even when corrupt.
     */
    fun isValidDatabase(context: Context, path: String): Boolean = try {
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY, DatabaseErrorHandler { }).use { db ->
            listOf(Profile::class.java, Reminder::class.java).all {
                val table = DatabaseTableConfig.extractTableName(SqliteAndroidDatabaseType(), it)
                DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' AND name = ?", arrayOf(table)) > 0
            }
        }
    } catch (e: Exception) {
        Logger.logException(e, "Invalid database: $path")
        false
    }
}
