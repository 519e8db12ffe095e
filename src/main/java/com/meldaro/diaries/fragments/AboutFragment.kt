/*
 * Builds the about screen from the about preferences resource and wires up three entries. The
 * version row shows a fixed summary and can't be selected. The app-list entry opens its link
 * through AppHelper, and the privacy entry opens WebActivity. getTitle supplies the screen title.
 */
package com.meldaro.diaries.fragments

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.activities.WebActivity
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.util.AppHelper

class AboutFragment : NavigationMenuFragment() {

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.about, rootKey)

        // The !! means each of these keys must exist in R.xml.about, or setup throws.
        val version = findPreference<Preference>(getString(R.string.prefs_key_version))!!
        version.summary = "2.1.9 (78)"
        version.isSelectable = false

        val apps = findPreference<Preference>(getString(R.string.key_menu_our_apps))!!
        // Returning true marks the click as consumed, so the preference takes no further default
        // action.
        apps.setOnPreferenceClickListener {
            AppHelper.openWebLinkByResId(context!!, R.string.link_our_apps, R.string.navigation_menu_our_apps)
            true
        }

        val privacy = findPreference<Preference>(getString(R.string.prefs_key_privacy))!!
        privacy.setOnPreferenceClickListener {
            val intent = Intent(context, WebActivity::class.java)
            // The link and title are sent as extras under these two key strings, so the activity
            // receiving them must read the same keys.
            intent.putExtra("com.meldaro.diaries.web_link", getString(R.string.link_privacy_policy))
            intent.putExtra("com.meldaro.diaries.title", getString(R.string.settings_privacy_policy))
            startActivity(intent)
            true
        }
    }

    override fun getTitle(): Int {
        return R.string.navigation_menu_about
    }
}
