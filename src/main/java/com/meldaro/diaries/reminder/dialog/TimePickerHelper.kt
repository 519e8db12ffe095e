/*
 * Wraps TimePickerDialog so callers get the chosen time as a full Date. The given date's day is
 * kept and only the hour and minute are replaced. An optional neutral delete button can be added
 * with a caller-supplied click listener.
 */
package com.meldaro.diaries.reminder.dialog

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.text.format.DateFormat
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

class TimePickerHelper(private val callback: TimeSelectListener) {

    fun show(context: Context, date: Date, withDelete: Boolean = false, listener: DialogInterface.OnClickListener? = null) {
        createDialog(context, date, withDelete, listener).show()
    }

    fun createDialog(context: Context, date: Date, withDelete: Boolean = false, listener: DialogInterface.OnClickListener? = null): TimePickerDialog {
        val c = Calendar.getInstance()
        c.time = date
        DateHelper.clearSecondMillis(c)

        // The callback fires only while the picker view is shown. For example, a date at 14:37
        // opens the picker at 14:37, and choosing 9:05 reports that same day at 09:05.
        val dialog = TimePickerDialog(context, { view, hourOfDay, minute ->
            if (view.isShown) {
                c.set(Calendar.HOUR_OF_DAY, hourOfDay)
                c.set(Calendar.MINUTE, minute)
                callback.onTimeSelected(c.time)
            }
        }, c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(context))

        if (withDelete) {
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.common_delete), listener)
        }
        return dialog
    }

    interface TimeSelectListener {
        fun onTimeSelected(date: Date)
    }
}
