/*
 * Spinner adapter over ReminderPeriod.customReminderValues, showing each period's string resource
 * as its label. The closed view uses default_text_size in pixels and no padding, while drop-down
 * rows keep the layout's own styling; both reuse convertView when present.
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
import com.meldaro.diaries.entities.enums.ReminderPeriod

class ReminderPeriodSpinnerAdapter(context: Context) :
    ArrayAdapter<ReminderPeriod?>(context, android.R.layout.simple_spinner_dropdown_item, ReminderPeriod.customReminderValues) {

    override fun getCount(): Int {
        // Reads the same list given to ArrayAdapter, so the count matches what getItem can return.
        return ReminderPeriod.customReminderValues.size
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        val textView = view!!.findViewById<TextView>(android.R.id.text1)
        textView.text = context.getString(getItem(position)!!.nameResId)
        return view
    }

    override fun getItemId(position: Int): Long {
        // The id is the period's own spinnerPosition rather than the list index, so code reading
        // selectedItemId gets that value; where the two orders differ, position and id no longer
        // match.
        return getItem(position)!!.spinnerPosition
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        val textView = view!!.findViewById<TextView>(android.R.id.text1)
        textView.text = context.getString(getItem(position)!!.nameResId)
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.default_text_size)
        )
        view.setPadding(0, 0, 0, 0)
        return view
    }

}
