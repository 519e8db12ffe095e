/*
 * Shows seven fixed rows, one per week day, and keeps the chosen days as a string of digits. Its
 * DayViewHolder rows read that string for their colour and change it when tapped. In create mode
 * the selection starts as today's day alone; otherwise it starts from defaultDays.
 */
package com.meldaro.diaries.ui.activities.edit.reminders.daysofweek

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar

class DayOfWeekAdapter(
    private var defaultDays: String,
    isCreateMode: Boolean
) : RecyclerView.Adapter<DayViewHolder>() {
    // Digits of the selected week days (1..7).
    var selectedDays: String
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DayViewHolder =
        DayViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_day_of_week, parent, false),
            this
        )

    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
        holder.bind()
    }

    override fun getItemCount(): Int {
        return 7
    }

    init {
        selectedDays = if (isCreateMode) {
            DateHelper.weekdayIndex(Calendar.getInstance()).toString()
        } else {
            defaultDays
        }
    }
}
