package com.meldaro.diaries.ui.support

import android.content.Context
import android.content.Intent
import com.meldaro.diaries.ui.activities.MainActivity

object AppRestart {
    /**
     * Starts MainActivity in a new task that replaces the current one, e.g. after a restore, so
     * no screen keeps showing the old data.
     */
    fun restart(context: Context) {
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
