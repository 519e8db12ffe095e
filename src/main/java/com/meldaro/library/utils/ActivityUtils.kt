package com.meldaro.library.utils

import android.app.Activity
import android.content.Intent
import com.meldaro.library.utils.intent.IntentExtra

object ActivityUtils {
    /**
     * Starts the activity again with the extra and finishes this instance, so its views are built
     * anew, e.g. in a new language.
     */
    fun restart(activity: Activity, extra: IntentExtra) {
        val intent = Intent(activity, activity.javaClass)
        extra.putTo(intent)
        activity.finish()
        activity.startActivity(intent)
        activity.overridePendingTransition(0, 0)
    }
}
