/*
 * Spinner adapter that lists the given ReminderPeriodMonthType values, labelling each through
 * ReminderPeriodMonthType.title with the context and the calendar passed in. Both the closed
 * spinner and its drop-down inflate spinner_drop_down and reuse convertView when one is given. The
 * closed view also forces default_text_size in pixels and removes its padding.
 */
package com.meldaro.diaries.ui.activities.edit.reminders.spinners

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import java.util.Calendar

class MonthTypeSpinnerAdapter(
    context: Context,
    private val monthTypes: Array<ReminderPeriodMonthType>,
    private val calendar: Calendar
) : ArrayAdapter<ReminderPeriodMonthType?>(context, android.R.layout.simple_spinner_dropdown_item, monthTypes) {

    /**
     * Counts from monthTypes, the same array handed to ArrayAdapter, so the count and getItem
     * agree.
     */
    override fun getCount(): Int {
        return monthTypes.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        val textView = view!!.findViewById<TextView>(android.R.id.text1)
        val item = getItem(position)
        // The non-null assertion holds because every entry comes from monthTypes, whose element
        // type is non-null.
        textView.text = ReminderPeriodMonthType.title(item!!, context, calendar)
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        val textView = view!!.findViewById<TextView>(android.R.id.text1)
        val item = getItem(position)
        textView.text = ReminderPeriodMonthType.title(item!!, context, calendar)
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.default_text_size)
        )
        view.setPadding(0, 0, 0, 0)
        return view
    }
}
