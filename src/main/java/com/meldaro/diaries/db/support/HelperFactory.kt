package com.meldaro.diaries.db.support

import android.content.Context
import com.j256.ormlite.dao.DaoManager

/**
 * Holds the one open DatabaseHelper. setHelper opens it (again, e.g. after a restore replaced
 * the database file); it is read as helper or getHelper().
 */
object HelperFactory {
    private var instance: DatabaseHelper? = null

    @get:JvmName("helperInstance")
    val helper: DatabaseHelper
        get() = instance!!

    fun getHelper(): DatabaseHelper = helper

    fun setHelper(context: Context) {
        releaseHelper()
        instance = DatabaseHelper(context.applicationContext)
    }

    fun releaseHelper() {
        instance?.close()
        instance = null
        DaoManager.clearCache()
    }
}
