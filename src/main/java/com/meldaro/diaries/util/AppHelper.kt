/*
 * Gathers stateless Android helpers on a singleton object: API-level checks, permission checks,
 * id-to-position lookups, vibration control, notification channels and grouped-notification
 * cleanup, opening the web screen, and building argument bundles. Each helper that needs a newer
 * API checks the SDK level itself, and the vibration helpers catch and log every exception.
 * cancelNotification depends on cancelGroupNotifications to remove the group summary when few
 * grouped notifications remain.
 */
package com.meldaro.diaries.util

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Vibrator
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.WebActivity

import java.io.Serializable

object AppHelper{
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: AppHelper get() = this

    private fun createChannel(notificationManager: NotificationManager, channelId: String, channelName: String)
    {
         // An existing channel is reused by id. Registering an id that already exists again only
         // updates its name, which keeps the channel's other settings intact.
         var notificationChannel = notificationManager.getNotificationChannel(channelId)
         if (notificationChannel == null)
         {
             val importance = NotificationManager.IMPORTANCE_DEFAULT
             notificationChannel = NotificationChannel(channelId, channelName, importance)
             notificationManager.createNotificationChannel(notificationChannel)
     }
    else
        if(channelName != notificationChannel.name)
        {
            notificationChannel.name = channelName
            notificationManager.createNotificationChannel(notificationChannel)
        }

    }

    /**
     * API 26 is the first level with notification channels; API 24 is the first with
     * NotificationManager.activeNotifications.
     */
    private val isOreoOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    val isNougatOrLater: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    fun hasPermission(activity: Activity, permission: String): Boolean {
        // Below API 23, permissions are granted at install time, so the method reports true
        // without asking.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Linear scan that returns the first position whose item id matches. It returns -1 when there
     * is no match or the adapter isn't an ArrayAdapter.
     */
    fun getSpinnerPositionForId(spinner: Spinner, id: Long): Int {
        val adapter = spinner.adapter as? ArrayAdapter<*>
               if(adapter !=null) {
                   for (i in 0 until adapter.count) {
                       if (adapter.getItemId(i) == id) {
                           return i
                       }
                   }
               }
        return -1
    }

    /**
     * Same scan for a RecyclerView adapter. The ids compared are whatever the adapter's getItemId
     * returns.
     */
    fun getAdapterPositionForId(adapter: RecyclerView.Adapter<*>, id: Long): Int {
        for (i in 0 until adapter.itemCount) {
            if (adapter.getItemId(i) == id) {
                return i
            }
        }
        return -1
    }

    fun vibrateBriefly(context: Context)
    {
        // Failures such as a missing vibrator service or a denied permission are caught and passed
        // to Logger instead of thrown.
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (v.hasVibrator()) {
                v.vibrate(60)
            }
        } catch (e: Exception) {
            Logger.logException(e, "Error in fast vibrate")
        }
    }

    fun vibrateIndefinitely(context: Context) {
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (v.hasVibrator()) {
                // Vibration starts with no delay, lasts 500 ms and then pauses for 1000 ms. Repeat
                // index 0 loops the whole pattern until cancelVibration is called.
                val pattern = longArrayOf(0, 500, 1000)
                v.vibrate(pattern, 0)
            }
        } catch (e: Exception) {
            Logger.logException(e, "Error in indefinite vibrate")
        }
    }

    fun cancelVibration(context: Context) {
        try {
            val v = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (v.hasVibrator()) {
                v.cancel()
            }
        } catch (e: Exception) {
            Logger.logException(e, "Error cancelling vibrate")
        }
    }

    fun createNotificationChannels(context: Context){
        // Channel names are read from resources on every call, so running this again re-registers
        // each channel under its current string and leaves the ids unchanged.
        if(isOreoOrLater){
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            var channelId = context.getString(R.string.channel_summary)
            var channelName: String = context.getString(R.string.notification_channel_summary)
            createChannel(nm,channelId,channelName)

            channelId = context.getString(R.string.channel_reminder)
            channelName = context.getString(R.string.notification_channel_reminder)
            createChannel(nm,channelId,channelName)

            channelId = context.getString(R.string.channel_push)
            channelName = context.getString(R.string.notification_channel_push)
            createChannel(nm, channelId, channelName)
        }
    }

    // Cancels the group summary (id 0) once at most one grouped notification is left
    fun cancelGroupNotifications(notificationManager: NotificationManager){
        if(isNougatOrLater){
            // Counts active notifications in the group; for example, two remaining keeps the
            // summary and one or none cancels id 0.
            var count = 0
            val activeNotifications = notificationManager.activeNotifications
            for (notification in activeNotifications) {
                val group = notification.notification.group
                if ("group_diaries_notification" == group) {
                    count++
                }
            }
            if (count <= 1) {
                notificationManager.cancel(0)
            }
        }
    }
    /**
     * The given id is cancelled before the group is recounted.
     */
    fun cancelNotification(context: Context, id: Int){
         (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).run {
            cancel(id)
            cancelGroupNotifications(this)
        }
        
    }

    fun openWebLinkByResId(context: Context, linkResId: Int, titleResId: Int){
        val link = context.getString(linkResId)
        val title = context.getString(titleResId)
        openWebActivity(context, link, title)
    }

    fun openWebActivity(context: Context, link: String, title: String){
        val intent = Intent(context, WebActivity::class.java).apply {
            putExtra("com.meldaro.diaries.web_link", link)
            putExtra("com.meldaro.diaries.title", title)
        }
        context.startActivity(intent)
    }

    fun getLanguageCode(context: Context): String {
        // The !! throws if no locale is stored. Any locale containing "ru", such as "ru_RU", maps
        // to "ru", and every other locale maps to "en".
        AppPreferences.getLocale(context)!!.run {
            if (contains("ru")) {
                return "ru"
            }
            return "en"
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun executeOnThreadPool(asyncTask: AsyncTask<*, *, *>) {
        // Runs the task in parallel rather than on AsyncTask's default serial executor. The tasks
        // take no parameters: an empty Void[] matches their doInBackground(vararg Void).
        (asyncTask as AsyncTask<Void?, *, *>).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Builds a bundle holding one entry. Int and String are checked first because both are also
     * Serializable and would otherwise be stored through putSerializable. A Long, for example,
     * falls to the Serializable branch, and any other type throws IllegalArgumentException.
     */
    fun createArgsBundle(argKey: String, argValue: Any): Bundle {
        val bundle = Bundle()
        when (argValue){
            is Int ->{
                bundle.putInt(argKey, argValue)
            }
            is String -> {
                bundle.putString(argKey, argValue)
            }
            is Serializable ->{
                bundle.putSerializable(argKey, argValue)
            }
            else -> throw IllegalArgumentException("Value of type ${argValue.javaClass.name} is not supported for args yet. Change code and add it")
        }


        return bundle
    }

}
