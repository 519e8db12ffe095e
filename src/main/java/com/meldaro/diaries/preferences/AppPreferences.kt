/*
 * A singleton over the app's default SharedPreferences that turns string-resource keys into typed
 * flags, numbers, times and dates. Each accessor resolves its key with context.getString, then
 * goes through the generic readers and put* writers at the bottom, which look up the preferences
 * on every call and write with apply. Times and dates are stored as strings formatted by
 * DateHelper, and news versions as the long bits of doubles. getCurrentProfileId can fall back to
 * the database helper's first profile.
 */
package com.meldaro.diaries.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.config.AppConfig
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.Logger

import java.util.Date

object AppPreferences {
    /**
     * Returns the object itself, for callers that reach it through an instance accessor.
     */
    val instance: AppPreferences get() = this

    fun isTutorialShown(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_tutorial_shown), false)
    }

    /**
     * The set* flag methods here only ever write true, so the one-way flags can be cleared only
     * with remove.
     */
    fun setTutorialShown(context: Context) {
        putBoolean2(context, context.getString(R.string.key_tutorial_shown), true)
    }

    fun isAlarmTutorialShown(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_alarm_tutorial_shown), false)
    }

    fun setAlarmTutorialShown(context: Context) {
        putBoolean2(context, context.getString(R.string.key_alarm_tutorial_shown), true)
    }

    fun isShared(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_shared), false)
    }

    fun setShared(context: Context) {
        putBoolean2(context, context.getString(R.string.key_shared), true)
    }

    fun isRateHandled(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_rate_handled), false)
    }

    fun setRateHandled(context: Context) {
        putBoolean2(context, context.getString(R.string.key_rate_handled), true)
    }

    fun isTesting(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_is_testing), false)
    }

    fun isNewsChanged(context: Context): Boolean {
        // This is an exact double comparison. With neither key stored, both sides decode bits 0 to
        // 0.0, so news counts as unchanged until setRemoteNews stores a different value.
        return readLocalNews(context) != getRemoteNews(context)
    }

    // News versions are stored as the raw long bits of a double
    private fun readLocalNews(context: Context): Double {
        return java.lang.Double.longBitsToDouble(
            getLong(
                context,
                context.getString(R.string.key_news_local),
                0
            )
        )
    }

    fun getRemoteNews(context: Context): Double {
        return java.lang.Double.longBitsToDouble(
            getLong(
                context,
                context.getString(R.string.key_news_remote),
                0
            )
        )
    }

    fun setLocalNews(context: Context, value: Double) {
        // Raw bits round-trip the value exactly, so isNewsChanged compares exactly what was
        // written.
        putLong(
            context,
            context.getString(R.string.key_news_local),
            java.lang.Double.doubleToRawLongBits(value)
        )
    }

    fun setRemoteNews(context: Context, value: Double) {
        putLong(
            context,
            context.getString(R.string.key_news_remote),
            java.lang.Double.doubleToRawLongBits(value)
        )
    }

    fun getEveningSummaryTime(context: Context): Date? {
        // The "20:00" default applies only when the key is absent. An empty string stored by the
        // setter for null is passed to parseTime as is.
        val time = getString(context, context.getString(R.string.prefs_key_evening_summary_time), "20:00")
        return DateHelper.parseTime(time)
    }

    fun setEveningSummaryTime(context: Context, date: Date?) {
        putString(
            context,
            context.getString(R.string.prefs_key_evening_summary_time),
            if (date == null) "" else DateHelper.formatTime(date)
        )
    }

    fun getMorningSummaryTime(context: Context): Date? {
        // Unlike the evening default, this default has a one-digit hour.
        val time = getString(context, context.getString(R.string.prefs_key_morning_summary_time), "8:00")
        return DateHelper.parseTime(time)
    }

    fun setMorningSummaryTime(context: Context, date: Date?) {
        putString(
            context,
            context.getString(R.string.prefs_key_morning_summary_time),
            if (date == null) "" else DateHelper.formatTime(date)
        )
    }

    fun getDeferLength(context: Context): Int {
        return try {
            // The !! relies on the "15" default when the key is absent. A stored non-numeric
            // string such as "abc" is logged and replaced with 15.
            val time = getString(context, context.getString(R.string.prefs_key_defer_length), "15")!!
            Integer.parseInt(time)
        } catch (e: NumberFormatException) {
            Logger.logException(e)
            15
        }
    }

    fun setGdprDate(context: Context, date: Date) {
        putString(
            context,
            context.getString(R.string.key_gdpr_date),
            DateHelper.formatDateTimeSeconds(date)
        )
    }

    fun getGdprDate(context: Context): Date? {
        // When no date was ever stored, null is passed on to parseDateTime.
        val dateStr = getString(context, context.getString(R.string.key_gdpr_date), null)
        return DateHelper.parseDateTime(dateStr)
    }

    fun isBackupToCloud(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_backup_to_cloud), false)
    }

    fun isBackupAuto(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_backup_auto), false)
    }

    fun isAvatarHintHandled(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_avatar_hint_handled), false)
    }

    fun setAvatarHintHandled(context: Context) {
        putBoolean2(context, context.getString(R.string.key_avatar_hint_handled), true)
    }

    // The stored purchase state; unpaid while the key is unset
    fun clearPurchased(context: Context): Boolean {
        // This only reads the key and writes nothing.
        return getBoolean2(context, context.getString(R.string.key_purchased), false)
    }

    // Always returns false; the preference is only read
    fun shouldShowHelpDevelopers(context: Context): Boolean {
        if (!AppConfig.PremiumChecker.isPremium()) {
            getBoolean2(context, context.getString(R.string.prefs_key_help_developers), true)
        }
        return false
    }

    fun getCurrentProfileId(context: Context, takeDefault: Boolean = false): Long {
        // The default is 1, not -1, so the database fallback runs only when -1 was stored and
        // takeDefault is true. An unset key always returns 1.
        var id = getLong(context, context.getString(R.string.key_current_profile), 1)
        if (id == -1L && takeDefault) {
            // The !! throws if the helper has no first profile. The id found here is returned but
            // not saved back.
            id = HelperFactory.helper.firstProfile?.id!!
        }
        return id
    }

    fun setCurrentProfileId(context: Context, profileId: Long) {
        putLong(context, context.getString(R.string.key_current_profile), profileId)
    }

    fun isNotesViewModeNormal(context: Context): Boolean {
        // Returns true, meaning normal mode, until a false value is stored.
        return getBoolean2(context, context.getString(R.string.key_notes_view_mode_normal), true)
    }

    fun setNotesViewModeNormal(context: Context, value: Boolean) {
        putBoolean2(context, context.getString(R.string.key_notes_view_mode_normal), value)
    }

    fun isNotificationWarningHandled(context: Context): Boolean {
        return getBoolean2(context, context.getString(R.string.key_notification_warning_handled), false)
    }

    fun setNotificationWarningHandled(context: Context) {
        putBoolean2(context, context.getString(R.string.key_notification_warning_handled), true)
    }

    fun getLocale(context: Context): String? {
        // Falls back to the default_lang resource when no locale is stored.
        return getString(context, context.getString(R.string.key_locale), context.getString(R.string.default_lang))
    }

    fun getPrefs(context: Context): SharedPreferences {
        // Every accessor above ends up here, fetching the default preferences on each call.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getString(context: Context, key: String, def: String?): String? {
        // Gives def only when the key is missing.
        return getPrefs(context).getString(key, def)
    }

    fun getLong(context: Context, key: String, def: Long): Long {
        return getPrefs(context).getLong(key, def)
    }

    fun getBoolean2(context: Context, key: String, def: Boolean): Boolean {
        return getPrefs(context).getBoolean(key, def)
    }

    /**
     * An alias that gives the same result as getBoolean2.
     */
    fun getBoolean(context: Context, key: String, def: Boolean) = getBoolean2(context, key, def)

    fun hasKey(context: Context, key: String): Boolean {
        return getPrefs(context).contains(key)
    }

    fun putLong(context: Context, key: String, value: Long) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        getPrefs(context).edit().putLong(key, value).apply()
    }

    fun putString(context: Context, key: String, value: String) {
        getPrefs(context).edit().putString(key, value).apply()
    }

    fun putBoolean2(context: Context, key: String, value: Boolean) {
        getPrefs(context).edit().putBoolean(key, value).apply()
    }

    fun remove(context: Context, key: String) {
        // Takes a raw key string, as do the other generic helpers here. After removal, the typed
        // getters return their defaults again.
        getPrefs(context).edit().remove(key).apply()
    }
}
