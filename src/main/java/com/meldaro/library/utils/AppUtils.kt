package com.meldaro.library.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

object AppUtils {
    private fun storeIntent(activity: Activity) =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName))

    // True when an installed app store can show this app's page
    fun canRateApp(activity: Activity): Boolean =
        storeIntent(activity).resolveActivity(activity.packageManager) != null

    // The app's page in the store app, or on the store's web site when no store app is there
    fun openAppRating(activity: Activity) {
        try {
            activity.startActivity(storeIntent(activity))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + activity.packageName)))
        }
    }
}
