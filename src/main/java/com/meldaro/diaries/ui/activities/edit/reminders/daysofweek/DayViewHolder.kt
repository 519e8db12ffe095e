/*
 * Renders one week-day row. The label comes from the days string array, and the background tint
 * shows whether the row's digit is in the adapter's selectedDays. A tap adds or removes that digit
 * there and asks the adapter to rebind the row. The digit is taken from weekDays by
 * adapterPosition, so the display order and the stored digits stay separate.
 */
package com.meldaro.diaries.ui.activities.edit.reminders.daysofweek

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.util.ViewHelper
import java.util.Calendar

class DayViewHolder(itemView: View, private var adapter: DayOfWeekAdapter) : RecyclerView.ViewHolder(itemView) {

    // Day digits in display order, starting with the locale's first day of the week.
    private val weekDays: String =
        if(Calendar.getInstance().firstDayOfWeek == Calendar.SUNDAY) "7123456" else "1234567"

    fun bind() {
        setDayText()
        updateColor()
        setClickListener()
    }

    private fun setClickListener() {
        itemView.setOnClickListener {

            val selectedDays = adapter.selectedDays

            val day = weekDays[adapterPosition].toString()

            if(!selectedDays.contains(day)) {
                adapter.selectedDays += day
            } else if(selectedDays.length > 1){
                adapter.selectedDays = adapter.selectedDays.replace(day, "")
            } else {
                return@setOnClickListener
            }

            adapter.notifyItemChanged(adapterPosition)
        }
    }

    private fun setDayText() {
        val context = itemView.context
        val text =
            context.resources.getStringArray(R.array.days)[weekDays[adapterPosition].toString().toInt() - 1]
        val item = itemView.findViewById<TextView>(com.meldaro.diaries.R.id.item_day_of_week)
        item.text = text
    }

    private fun updateColor() {
        val color = if (adapter.selectedDays.contains(weekDays[adapterPosition].toString())) {
            ContextCompat.getColor(itemView.context, R.color.colorAccent)
        } else {
            ContextCompat.getColor(itemView.context, R.color.colorBackgroundRoundDrawable)
        }
        ViewHelper.tintDrawable(itemView.background, color)
    }
}
