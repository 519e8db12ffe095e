/*
 * Sets up app-wide state when the process starts. It stores the first-start timestamp once,
 * resolves and applies the UI locale, and passes the stored help-developers preference to the
 * analytics consent update. It also hands the application context to the database helper factory
 * and creates the notification channels. The locale is applied again on every configuration
 * change, and onTerminate releases the helper that onCreate set.
 */
package com.meldaro.diaries

import android.content.res.Configuration
import androidx.multidex.MultiDexApplication
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.library.utils.LocaleUtils
import java.util.Calendar

class DiaryApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        saveFirstStartDate()
        applyLocale()
        AnalyticsTracker.updateConsent(
            this,
            AppPreferences.shouldShowHelpDevelopers(this)
        )
        HelperFactory.setHelper(applicationContext)

        AppHelper.createNotificationChannels(this)
    }

    override fun onTerminate() {
        HelperFactory.releaseHelper()
        super.onTerminate()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyLocale()
    }

    private fun saveFirstStartDate() {
        val isFirstStart =
            AppPreferences.hasKey(this, getString(R.string.key_first_start)).not()
        // Only written when the key is absent, so later launches keep the timestamp of the very
        // first start.
        if (isFirstStart) {
            AppPreferences.putString(
                this,
                getString(R.string.key_first_start),
                DateHelper.formatDateTimeSeconds(Calendar.getInstance().time)
            )
        }
    }

    private fun applyLocale() {
        // On the first run the locale is picked from the supported languages and stored
        val locale =
            if (AppPreferences.hasKey(this, getString(R.string.key_locale)).not()) {
                LocaleUtils.initLocale(
                    this,
                    R.array.lang_codes,
                    getString(R.string.default_lang)
                ).also {
                    AppPreferences.putString(this, getString(R.string.key_locale), it)
                }
            } else {
                // This branch runs only when the key exists, which is what the non-null assertion
                // relies on.
                AppPreferences.getLocale(this)!!
            }
        LocaleUtils.setLocale(this, locale)
    }
}
