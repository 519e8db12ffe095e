/*
 * Gates analytics calls on the user's consent, which is read through
 * AppPreferences.shouldShowHelpDevelopers on every call. trackProfile and trackEvent return early
 * without consent, while trackScreen acts only inside the consent branch. updateConsent passes the
 * new choice on to applyConsent.
 */
package com.meldaro.diaries.services.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.Logger
import kotlin.reflect.KClass

object AnalyticsTracker {

    fun trackScreen(context: Activity, name: String?, cls: KClass<out Fragment>) {
        if (AppPreferences.shouldShowHelpDevelopers(context)) {
        }
    }

    fun trackProfile(context: Context, type: ProfileType, value: Boolean) {
        if (!AppPreferences.shouldShowHelpDevelopers(context)) {
            return
        }
        type.userProperty?.let {
        }
    }

    fun trackEvent(context: Context, event: String, params: Bundle?) {
        // Runs before the consent check, so events reach the log even when consent is off.
        Logger.logMessage("Analytics trackEvent: $event $params")
        if (!AppPreferences.shouldShowHelpDevelopers(context)) return
    }

    fun updateConsent(context: Context, shouldHelpDevelopers: Boolean) {
        applyConsent(context, shouldHelpDevelopers)
    }

    private fun applyConsent(context: Context, analytics: Boolean) {
    }
}
