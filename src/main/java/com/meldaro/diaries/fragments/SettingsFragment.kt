/*
 * Builds the settings screen from a preference XML resource and wires each entry to stored
 * preferences, analytics events and navigation. onCreatePreferencesFix loads the resource first,
 * then adjusts or removes some entries (the language list, the GDPR entry, the upcoming-events
 * switch) and attaches listeners. The morning and evening summary-time entries each get a
 * TimePickerClickListener. Its nested listeners save or clear the time, call the notification
 * scheduler and update the date that seeds the next picker. onResume refreshes the sound summary,
 * because the sound is chosen in a separate activity and the stored value can change while this
 * screen is hidden.
 */
package com.meldaro.diaries.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.google.android.material.snackbar.Snackbar
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.logic.schedule.NotificationScheduler
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.reminder.dialog.TimePickerHelper
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.sound.CustomSoundPickerActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.library.utils.ActivityUtils
import com.meldaro.library.utils.LocaleUtils
import com.meldaro.library.utils.intent.IntentExtra
import java.util.Date

class SettingsFragment : NavigationMenuFragment() {

    /**
     * Opens a time picker for one summary-time entry; morning selects which stored time is written
     * and which default the picker starts at. currentDate is mutable state shared with the nested
     * listeners: a pick sets it and a clear nulls it, so reopening the picker starts from the last
     * choice.
     */
    internal class TimePickerClickListener(private val fragment: SettingsFragment,
                                            private val morning: Boolean,
                                            private var currentDate: Date?) : Preference.OnPreferenceClickListener {

        override fun onPreferenceClick(preference: Preference): Boolean {
            // The time-set listener receives both this object and the preference, so it can update
            // currentDate and the visible summary.
            val timePicker = TimePickerHelper(TimeSetListener(this, preference))
            val context = fragment.getContext()!!
            val date: Date
            // With no remembered time the picker opens at a fixed default: 8:00 for morning and
            // 20:00 for evening. The !! on parseTime assumes those literals always parse.
            if (currentDate != null) {
                date = currentDate!!
            } else {
                val dateString = if (morning) "8:00" else "20:00"
                date = DateHelper.parseTime(dateString)!!
            }
            val dialog = timePicker.createDialog(context, date)
            // The neutral button is the only way to remove a time. The picker's own confirm path
            // always stores a date.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                    fragment.getString(R.string.dialog_button_clear), ClearTimeListener(this, preference))
            dialog.show()
            return true
        }

        /**
         * Runs when a time is confirmed in the picker. It saves the time, updates the summary and
         * currentDate, logs a "set" event, then calls reschedule.
         */
        private class TimeSetListener(val outer: TimePickerClickListener,
                                      val preference: Preference) : TimePickerHelper.TimeSelectListener {

            /**
             * The picked date is stored as given. Clearing the time uses the neutral button instead.
             */
            override fun onTimeSelected(date: Date) {
                val context: Context
                if (outer.morning) {
                    context = outer.fragment.getContext()!!
                    AppPreferences.setMorningSummaryTime(context, date)
                } else {
                    context = outer.fragment.getContext()!!
                    AppPreferences.setEveningSummaryTime(context, date)
                }
                preference.summary = DateHelper.formatTimeNoMidnight(outer.fragment.context!!, date)
                // Storing the date back on the shared click listener makes the next dialog open at
                // this time instead of the default.
                outer.currentDate = date
                AnalyticsTracker.trackEvent(context, "settings",
                        AppHelper.createArgsBundle("set",
                                if (outer.morning) "summary_morning" else "summary_evening"))
                // Called after the preference is written, so the scheduler runs with the new time
                // already saved.
                NotificationScheduler().reschedule(context)
            }
        }

        /**
         * Handles the dialog's clear button. It writes null for the chosen time, logs an "unset"
         * event, calls reschedule, and shows the not-set summary.
         */
        private class ClearTimeListener(val outer: TimePickerClickListener,
                                        val preference: Preference) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface, which: Int) {
                val fragment = outer.fragment
                val context: Context
                if (outer.morning) {
                    context = fragment.context!!
                    AppPreferences.setMorningSummaryTime(context, null)
                } else {
                    context = fragment.context!!
                    AppPreferences.setEveningSummaryTime(context, null)
                }
                AnalyticsTracker.trackEvent(context, "settings",
                        AppHelper.createArgsBundle("unset",
                                if (outer.morning) "summary_morning" else "summary_evening"))
                NotificationScheduler().reschedule(context)
                preference.summary = fragment.getString(R.string.settings_notifications_time_not_set)
                // Nulling currentDate sends the next picker back to the 8:00 or 20:00 default.
                outer.currentDate = null
            }
        }

    }

    /**
     * Reports every click as handled without doing anything else. The fragment reference is kept
     * but not read.
     */
    internal class AlwaysTrueClickListener(val fragment: SettingsFragment) : Preference.OnPreferenceClickListener {
        override fun onPreferenceClick(preference: Preference?): Boolean {
            return true
        }
    }

    override fun getTitle(): Int {
        return R.string.navigation_menu_settings
    }

    /**
     * Every lookup below uses !!, so each key must exist in R.xml.settings. The resource must be
     * loaded by the first line before any lookup.
     */
    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        val localePref = findPreference<ListPreference>(getString(R.string.key_locale))!!
        // The language choice is only offered when there is more than one option
        if (localePref.entries.size > 1) {
            localePref.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    val oldKey = localePref.value
                    // Returning false for an unchanged selection rejects the change, so the
                    // activity is not restarted needlessly.
                    if (oldKey == newValue) {
                        return false
                    } else {
                        LocaleUtils.setLocale(context, newValue.toString())
                        val activity = activity!!
                        // The activity is restarted after setLocale with a true boolean extra
                        // under "com.meldaro.diaries.start_settings". Returning true afterwards
                        // lets the list store the new value.
                        ActivityUtils.restart(activity, IntentExtra(IntentExtra.Type.BOOLEAN,
                                "com.meldaro.diaries.start_settings", true))
                        return true
                    }
                }
            })
        } else {
            // With one or zero language options the entry is removed. If that empties the general
            // category, the category is also removed from the root screen.
            val category: PreferenceGroup = findPreference<PreferenceCategory>(getString(R.string.key_general))!!
            category.removePreference(localePref)
            if (category.preferenceCount == 0) {
                val root = findPreference<PreferenceScreen>(getString(R.string.key_settings_root))!!
                root.removePreference(category)
            }
        }

        val deferLengthPref = findPreference<ListPreference>(getString(R.string.prefs_key_defer_length))!!
        deferLengthPref.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                AnalyticsTracker.trackEvent(context!!, "settings",
                        AppHelper.createArgsBundle("change", "length_alarm_sound"))
                return true
            }
        })
        // The raw strings become the stored values and their formatted forms become the labels.
        // map keeps order and length, so label i always pairs with value i.
        val arrayMins = resources.getStringArray(R.array.defer_length)
        val arrayNames = arrayMins
                .map { DateHelper.formatMinutes(it, context!!) }
                .toTypedArray()
        deferLengthPref.entries = arrayNames
        deferLengthPref.entryValues = arrayMins

        val helpDevelopersPreference = findPreference<Preference>(getString(R.string.prefs_key_help_developers))!!
        helpDevelopersPreference.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
                // The cast assumes this preference produces a Boolean value. Any other type would
                // throw ClassCastException.
                AnalyticsTracker.updateConsent(context!!, newValue as Boolean)
                return true
            }
        })

        // Both time entries get their summary and click listener from what is currently stored.
        updateTimeSummary(R.string.prefs_key_morning_summary_time, true)
        updateTimeSummary(R.string.prefs_key_evening_summary_time, false)

        // The GDPR entry is removed from the "other" group
        val gdprPref = findPreference<Preference>(getString(R.string.key_settings_gdpr))!!
        val otherCategory = findPreference<PreferenceGroup>(getString(R.string.key_settings_other))!!
        otherCategory.removePreference(gdprPref)

        val showUpcoming = findPreference<SwitchPreference>(getString(R.string.prefs_key_show_upcoming))!!
        // When clearPurchased returns true the switch may change freely; otherwise it is pinned
        // on.
        if (AppPreferences.clearPurchased(context!!)) {
            showUpcoming.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                    // isChecked still holds the state before the change here. The event is
                    // therefore logged only when the switch goes from off to on, and turning it
                    // off is not logged.
                    if (!showUpcoming.isChecked) {
                        val context = context
                        AnalyticsTracker.trackEvent(context!!, "settings",
                                AppHelper.createArgsBundle("change", "show_upcoming_events"))
                    }
                    return true
                }
            })
        } else {
            // Without the pro feature the option stays forced on
            AppPreferences.putBoolean2(context!!, getString(R.string.prefs_key_show_upcoming), true)
            showUpcoming.isChecked = true
            // Re-checking the switch and returning false keeps it on and shows the pro-feature
            // snackbar instead. This needs the fragment's view to exist, or view!! throws.
            showUpcoming.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference?): Boolean {
                    showUpcoming.isChecked = true
                    Snackbar.make(view!!, R.string.warning_pro_feature, Snackbar.LENGTH_SHORT).show()
                    return false
                }
            })
        }

        val backupKey = getString(R.string.key_backup)
        val backupPref = findPreference<Preference>(backupKey)!!
        backupPref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                AnalyticsTracker.trackEvent(context!!, "settings",
                        AppHelper.createArgsBundle("navigate", "screen_backup"))
                (getActivity() as MainActivity).addFragment(BackupFragment(), false, true, false, true)
                return true
            }
        })

        val faqPreference: Preference = findPreference<Preference>(getString(R.string.prefs_key_notification_faq))!!
        // The device line uses the manufacturer, falling back to the model only when the
        // manufacturer is null. For example, "Warning: Acme" comes from the warning string
        // followed by ": " and the name.
        val summary = String.format("%s: %s", getString(R.string.notification_warning_device),
                if (Build.MANUFACTURER != null)
                    Build.MANUFACTURER
                else
                    Build.MODEL)
        faqPreference.summary = summary
        faqPreference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val context = context!!
                // The link is built by appending the app name to the base link string. The
                // notifications group title serves as the page title.
                AppHelper.openWebActivity(context,
                        getString(R.string.link_notifications_problem) + getString(R.string.app_name),
                        getString(R.string.settings_group_notifications))
                // Set right after the web screen is opened, so the fragment enter and exit
                // animations are used for that transition.
                activity!!.overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
                return true
            }
        })

        val soundPreference: Preference = findPreference<Preference>(getString(R.string.prefs_key_sound))!!
        soundPreference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference): Boolean {
                val context = context!!
                AnalyticsTracker.trackEvent(context, "settings",
                        AppHelper.createArgsBundle("navigate", "screen_alarm_sound"))
                openSoundPicker()
                return true
            }
        })
    }

    /**
     * Recomputed on each resume, so returning from CustomSoundPickerActivity shows the newly
     * chosen sound.
     */
    override fun onResume() {
        super.onResume()
        val soundPreference: Preference = findPreference<Preference>(getString(R.string.prefs_key_sound))!!
        soundPreference.summary = getSoundSummary()
    }

    /**
     * titleResource is the string id of the preference key, not a title. A null stored time shows
     * the not-set text; otherwise the formatted time is shown.
     */
    private fun updateTimeSummary(titleResource: Int, morning: Boolean) {
        val timeDate = if (morning)
            AppPreferences.getMorningSummaryTime(context!!)
        else
            AppPreferences.getEveningSummaryTime(context!!)
        val preference: Preference = findPreference<Preference>(getString(titleResource))!!
        preference.summary = (if (timeDate == null)
            getString(R.string.settings_notifications_time_not_set)
        else
            DateHelper.formatTimeNoMidnight(context!!, timeDate))
        // The listener keeps the time read here as the picker's starting value, until a pick or a
        // clear replaces it. A null time makes the picker open at the morning or evening default.
        preference.setOnPreferenceClickListener(TimePickerClickListener(this, morning, timeDate))
    }

    /**
     * Three cases, decided by the stored sound value. An empty string shows the none label, and
     * null shows the default label. Any non-empty value shows the stored sound name.
     */
    private fun getSoundSummary(): String {
        val value = AppPreferences.getString(context!!,
                getString(R.string.prefs_key_sound), null)
        return if ("" == value) {
            getString(R.string.settings_sound_none)
        } else if (value != null && value.isNotEmpty()) {
            // If no name is stored, the custom label is written as the name and then returned.
            // Later calls therefore read it from the else branch.
            if (!AppPreferences.hasKey(context!!,
                            getString(R.string.prefs_key_sound_name))) {
                AppPreferences.putString(context!!, getString(R.string.prefs_key_sound_name),
                        getString(R.string.settings_sound_custom))
                getString(R.string.settings_sound_custom)
            } else {
                // The custom label is also passed as the fallback for getString. The !! assumes
                // getString returns non-null when a fallback is given.
                AppPreferences.getString(context!!,
                        getString(R.string.prefs_key_sound_name),
                        getString(R.string.settings_sound_custom))!!
            }
        } else
            getString(R.string.settings_sound_default)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The activity is started without a result callback. The new choice is picked up later by
     * onResume.
     */
    private fun openSoundPicker() {
        startActivity(Intent(context, CustomSoundPickerActivity::class.java))
    }

}
