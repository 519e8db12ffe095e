/*
 * Keeps one Firebase Remote Config instance and uses it to decide when to fill and expand
 * MainActivity's single shared banner (notification_warning_layout) with one of three notices: a
 * GDPR reminder, a device warning about notifications, or a rate-the-app prompt. A fourth entry
 * point refetches config and only sets a news badge. Every show method returns early while the
 * banner is visible, so whichever notice expands it first keeps it until it is collapsed. The
 * private listener classes record the user's choice in AppPreferences and collapse the banner
 * through collapseWarningLayout.
 */
package com.meldaro.diaries.logic.firebase

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.R
import com.meldaro.diaries.bills.R as BillsR
import com.meldaro.diaries.config.Config
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.fragments.FeedbackFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.ViewHelper
import com.meldaro.library.utils.AppUtils
import java.util.Calendar

/**
 * Kotlin runs the init block below on first access to this object, so config settings and defaults
 * are in place before any getter reads a value.
 */
object NotificationWarningManager {
    private val remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    /**
     * Defaults come from the XML resource, so every getter returns a usable value before any fetch
     * has finished. The fetch is asynchronous; its values only take effect once
     * FetchCompleteListener activates them.
     */
    init {
        val configSettings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(Config.DEBUG)
                .build()
        remoteConfig.setConfigSettings(configSettings)
        remoteConfig.setDefaults(BillsR.xml.remote_config)

        remoteConfig.fetch()
                .addOnCompleteListener(FetchCompleteListener)
    }

    /**
     * A getter with no backing field, so each read returns whatever value is active at that moment
     * rather than a snapshot.
     */
    val nativeAdHistoryEvents get() = remoteConfig.getLong("android_native_ad_history_events")

    /**
     * Returns the currently active or default value; it never starts a fetch.
     */
    fun getRemoteConfigString(key: String): String {
        return remoteConfig.getString(key)
    }

    /**
     * Passes the banner and the callback to ViewHelper.collapseView; callers put follow-up actions
     * such as navigation or opening the store in that callback.
     */
    private fun collapseWarningLayout(activity: Activity, onCollapseEnded: () -> Unit = {}) {
        val layout = activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
        ViewHelper.instance.collapseView(layout, onCollapseEnded)
    }

    private fun showNotificationProblem(activity: MainActivity) {
        // The web address is the link string with the app name appended directly, with no
        // separator added.
        val link = activity.getString(BillsR.string.link_notifications_problem) + activity.getString(BillsR.string.app_name)
        val title = activity.getString(BillsR.string.settings_group_notifications)
        AppHelper.instance.openWebActivity(activity, link, title)
    }

    /**
     * Opened from the device warning's close button. The positive button shows the help page; the
     * negative one marks the warning handled, which stops showManufacturerWarning for good, and
     * collapses the banner.
     */
    private fun showPermissionDialog(activity: MainActivity) {
        val builder = AlertDialog.Builder(activity, BillsR.style.AppTheme_Dialog)
        builder.setTitle(BillsR.string.notification_warning_dialog_title)
        builder.setMessage(BillsR.string.notification_warning_dialog)
        builder.setPositiveButton(BillsR.string.permission_button_details, ProblemDialogOkListener(activity))
        builder.setNegativeButton(BillsR.string.dialog_button_hide, PermissionHideListener(activity))
        builder.show()
    }

    val isGdprLongText get() = remoteConfig.getBoolean("gdpr_remote_config_long_text")

    /**
     * The first call only records a start date. Later calls show the banner once both remote
     * thresholds have been reached since that date. With days=7 and events=10, a date stored 5
     * days ago returns early, whatever the event count.
     */
    fun showGdprNotification(activity: MainActivity) {
        if (AppPreferences.instance.clearPurchased(activity)
                || !remoteConfig.getBoolean("gdpr_remote_config_rate_enabled")
                || activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).visibility == View.VISIBLE) {
            return
        }

        val gdprDate = AppPreferences.instance.getGdprDate(activity)
        if (gdprDate == null) {
            // The first call returns here, so the banner can appear only on some later call.
            AppPreferences.instance.setGdprDate(activity, Calendar.getInstance().time)
            return
        }

        val noticeDayCount = remoteConfig.getLong("gdpr_remote_config_days")
        val noticeEventCount = remoteConfig.getLong("gdpr_remote_config_events")
        val date = Calendar.getInstance().apply {
            time = gdprDate
        }
        val currentDate = Calendar.getInstance()
        // The completed-event count covers only the time since gdprDate, unlike the all-time count
        // used for the rate prompt.
        if (DateHelper.instance.daysBetween(date, currentDate) < noticeDayCount
                || HelperFactory.getHelper().getNumberOfCompletedEventsSince(gdprDate) < noticeEventCount
                || activity.isFinishing) {
            return
        }

        activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
                .setBackgroundColor(ContextCompat.getColor(activity, BillsR.color.notification_green_background))
        activity.findViewById<TextView>(R.id.notification_warning_text).text = activity.getString(BillsR.string.gdpr_notification_text)
        activity.findViewById<ImageView>(R.id.notification_warning_icon).setImageResource(BillsR.drawable.icon_gdpr)
        activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).setOnClickListener(GdprClickListener(activity))
        // With the close button hidden, the banner can be dismissed only by tapping it.
        // GdprClickListener then resets the date, which starts the wait over again.
        activity.findViewById<ImageView>(R.id.notification_warning_close).visibility = View.GONE
        ViewHelper.instance.expandView(activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout))
    }

    /**
     * This notice does not use the banner, yet it is still skipped while the banner is visible.
     * The result arrives asynchronously in NewsVersionListener.
     */
    fun showNewsNotification(activity: MainActivity) {
        if (activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).visibility == View.VISIBLE) {
            return
        }

        remoteConfig.fetch()
                .addOnSuccessListener(NewsVersionListener(remoteConfig, activity))
    }

    fun showManufacturerWarning(activity: MainActivity) {
        // Once the user chooses hide in the permission dialog, this check stops the warning for
        // good.
        if (AppPreferences.instance.isNotificationWarningHandled(activity)
                || activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).visibility == View.VISIBLE) {
            return
        }

        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        val warningPhones = remoteConfig.getString("china_phones")
        // Entries are compared as given, without trimming or lowercasing. Empty entries (an empty
        // list, or a trailing or doubled comma) are dropped, since contains("") matches any device.
        val phones = warningPhones.split(",").filter { it.isNotEmpty() }

        // Each entry is tested against the lowercased manufacturer and model. With china_phones
        // "xiaomi,huawei" and manufacturer "HUAWEI", the second entry matches because "huawei"
        // contains "huawei".
        for (phone in phones) {
            if ((manufacturer?.toLowerCase() == phone || manufacturer?.toLowerCase()?.contains(phone) == true)
                    || (model?.toLowerCase() == phone || model?.toLowerCase()?.contains(phone) == true)) {
                // Builds "<device label>: <manufacturer>" and the warning text on the next line.
                // It uses the matched entry when Build.MANUFACTURER is null.
                val warning = java.lang.String.format("%s: %s\n%s", activity.getString(BillsR.string.notification_warning_device), manufacturer ?: phone, activity.getString(BillsR.string.notification_warning))
                // Skips view changes on a finishing activity but still leaves the loop.
                if (!activity.isFinishing) {
                    activity.findViewById<TextView>(R.id.notification_warning_text).text = warning
                    activity.findViewById<ImageView>(R.id.notification_warning_icon).setImageResource(BillsR.drawable.icon_notification_warning)
                    activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).setOnClickListener(ProblemClickListener(manufacturer, model, activity))
                    activity.findViewById<ImageView>(R.id.notification_warning_close).setOnClickListener(WarningCloseListener(manufacturer, model, activity))
                    ViewHelper.instance.expandView(activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout))
                }
                // The banner is shown once, even when several entries match.
                break
            }
        }
    }

    /**
     * Thresholds here are fixed in code, not remote: at least 3 days since the stored date and at
     * least 5 completed events in total.
     */
    fun showRateNotification(activity: MainActivity) {
        if (AppPreferences.instance.isRateHandled(activity)
                || !AppUtils.canRateApp(activity)
                || activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).visibility == View.VISIBLE
                || activity.isFinishing) {
            return
        }

        val rateDateKey = activity.getString(BillsR.string.key_rate_date)
        // A missing key gives null, which is taken as first use.
        val rateString = AppPreferences.instance.getString(activity, rateDateKey, null)
        val rateDate = DateHelper.instance.parseDateTime(rateString)
        if (rateDate == null) {
            // First usage detected. No need to show notification at this point.
            AppPreferences.instance.putString(activity, rateDateKey, DateHelper.instance.formatDateTimeSeconds(Calendar.getInstance().time))
        } else {
            val date = DateHelper.instance.calendarOf(rateDate)
            val currentDate = Calendar.getInstance()
            val rateDays = DateHelper.instance.daysBetween(date, currentDate)
            val eventCount = HelperFactory.getHelper().getNumberOfCompletedEvents()
            // Example: a date stored 4 days ago with 5 events shows the prompt; 2 days ago with 8
            // events does not.
            if (rateDays >= 3 && eventCount >= 5) {
                // Show notification here
                activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout)
                        .setBackgroundColor(ContextCompat.getColor(activity, BillsR.color.colorAccent))
                activity.findViewById<TextView>(R.id.notification_warning_text).text = activity.getString(BillsR.string.dialog_rate_notification)
                activity.findViewById<ImageView>(R.id.notification_warning_icon).setImageResource(BillsR.drawable.icon_thumb_up)
                // The close button goes to RateClickListener, which defers the prompt; tapping the
                // banner body starts the question flow in RateFeedbackListener.
                activity.findViewById<ImageView>(R.id.notification_warning_close).setOnClickListener(RateClickListener(activity))
                activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout).setOnClickListener(RateFeedbackListener(activity))
                ViewHelper.instance.expandView(activity.findViewById<ConstraintLayout>(R.id.notification_warning_layout))
            }
        }
    }

    /**
     * Resets the GDPR date to now, so the banner can reappear only after the remote day and event
     * thresholds are reached again.
     */
    private class GdprClickListener internal constructor(private val activity: MainActivity) : View.OnClickListener {
        override fun onClick(v: View) {
            collapseWarningLayout(activity) {}
            AppPreferences.instance.setGdprDate(activity, Calendar.getInstance().time)
        }
    }

    /**
     * Activates the freshly fetched values before reading news_version. The version is stored
     * before the change check. A version of 0.0 never sets the badge.
     */
    private class NewsVersionListener internal constructor(private val remoteConfig: FirebaseRemoteConfig, private val activity: MainActivity) : OnSuccessListener<Void> {

        override fun onSuccess(aVoid: Void?) {
            remoteConfig.activateFetched()

            val version = remoteConfig.getDouble("news_version")
            AppPreferences.instance.setRemoteNews(activity, version)
            if (version != 0.0) {
                if (AppPreferences.instance.isNewsChanged(activity)) {
                    activity.updateBadge(true)
                }
            }
        }
    }

    /**
     * Runs a short question flow inside the banner by rewriting the text and the two buttons'
     * listeners at each step. Every final answer calls setRateHandled, so showRateNotification
     * never shows the prompt again after any answer.
     */
    private class RateFeedbackListener internal constructor(private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {
            // Removes the body listener so further taps on the banner cannot restart the flow
            // midway.
            view.setOnClickListener(null)
            activity.findViewById<TextView>(R.id.notification_warning_text).text = activity.getString(BillsR.string.dialog_like_app_message)
            activity.findViewById<TextView>(R.id.notification_button_left).text = activity.getString(BillsR.string.dialog_button_no)
            activity.findViewById<TextView>(R.id.notification_button_left).visibility = View.VISIBLE
            // "No" to liking the app moves to the feedback question. There, "no" just closes, and
            // "yes" closes, then selects navigation item 4 and adds FeedbackFragment.
            activity.findViewById<TextView>(R.id.notification_button_left)
                    .setOnClickListener {
                        activity.findViewById<TextView>(R.id.notification_warning_text).text = activity.getString(BillsR.string.dialog_feedback_message)
                        activity.findViewById<TextView>(R.id.notification_button_left)
                                .setOnClickListener {
                                    AppPreferences.instance.setRateHandled(activity)
                                    collapseWarningLayout(activity)
                                }
                        activity.findViewById<TextView>(R.id.notification_button_right)
                                .setOnClickListener {
                                    AppPreferences.instance.setRateHandled(activity)
                                    collapseWarningLayout(activity) {
                                        activity.findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(4)
                                        activity.addFragment(FeedbackFragment(), false)
                                    }
                                }
                    }
            activity.findViewById<TextView>(R.id.notification_button_right)
                    .text = activity.getString(BillsR.string.dialog_button_yes)
            activity.findViewById<TextView>(R.id.notification_button_right).visibility = View.VISIBLE
            // "Yes" to liking the app moves to the rating question, whose "yes" opens the store
            // rating after the collapse.
            activity.findViewById<TextView>(R.id.notification_button_right)
                    .setOnClickListener {
                        activity.findViewById<TextView>(R.id.notification_warning_text).text = activity.getString(BillsR.string.dialog_rate_app_message)
                        activity.findViewById<TextView>(R.id.notification_button_left)
                                .setOnClickListener {
                                    AppPreferences.instance.setRateHandled(activity)
                                    collapseWarningLayout(activity)
                                }
                        // The right button's style is changed only on this step.
                        activity.findViewById<TextView>(R.id.notification_button_right)
                                .setBackgroundResource(BillsR.drawable.background_white_fill)
                        activity.findViewById<TextView>(R.id.notification_button_right)
                                .setTextColor(ContextCompat.getColor(activity, BillsR.color.colorAccent))
                        activity.findViewById<TextView>(R.id.notification_button_right)
                                .setOnClickListener {
                                    AppPreferences.instance.setRateHandled(activity)
                                    collapseWarningLayout(activity) { AppUtils.openAppRating(activity) }
                                }
                    }
        }
    }

    /**
     * Dismissing does not mark the prompt handled. Removing the stored date makes the next
     * showRateNotification treat it as first use, store a new date and wait another 3 days.
     */
    private class RateClickListener internal constructor(private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {
            collapseWarningLayout(activity) {
                val rateDateKey = activity.getString(BillsR.string.key_rate_date)
                AppPreferences.instance.remove(activity, rateDateKey)
            }
        }
    }

    /**
     * Dialog positive button: opens the notifications help page without marking anything handled,
     * so the warning can return.
     */
    private class ProblemDialogOkListener internal constructor(private val activity: MainActivity) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            showNotificationProblem(activity)
        }
    }

    /**
     * Dialog negative button: persists the choice first, then collapses the banner.
     */
    private class PermissionHideListener internal constructor(private val activity: MainActivity) : DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {
            AppPreferences.instance.setNotificationWarningHandled(activity)
            collapseWarningLayout(activity)
        }
    }

    /**
     * Tapping the warning body opens the help page and leaves the banner expanded.
     */
    private class ProblemClickListener internal constructor(manufacturer: String?, model: String?, private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {
            showNotificationProblem(activity)
        }
    }

    /**
     * The close icon does not collapse the banner itself; it asks through showPermissionDialog,
     * and only the hide button collapses.
     */
    private class WarningCloseListener internal constructor(manufacturer: String?, model: String?, private val activity: MainActivity) : View.OnClickListener {

        override fun onClick(view: View) {
            showPermissionDialog(activity)
        }
    }

    /**
     * Activates fetched values only on success; a failed fetch leaves the defaults or earlier
     * activated values in use.
     */
    private object FetchCompleteListener : OnCompleteListener<Void> {

        override fun onComplete(task: Task<Void>) {
            if (task.isSuccessful) {
                remoteConfig.activateFetched()
            }
        }
    }
}
