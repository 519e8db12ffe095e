/*
 * Marks a reminder Active or Completed; getTitle resolves each constant's string resource id
 * through the given Context.
 */
package com.meldaro.diaries.entities.enums

import android.content.Context
import com.meldaro.diaries.bills.R

enum class ReminderStatus(val titleId: Int) {
    Active(R.string.reminder_status_active),
    Completed(R.string.reminder_status_completed);

    fun getTitle(context: Context): String {
        return context.getString(titleId)
    }
}
