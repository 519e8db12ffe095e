/*
 * Binds one WidgetType to a list row: its title and icon resources fill the text and image views,
 * and a tap hands the type, activity and listener to WidgetType.show.
 */
package com.meldaro.diaries.ui.dashboard.widgets.addsheet.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetType

class WidgetListViewHolder(view: View,
                           private val activity: AppCompatActivity,
                           private val listener: WidgetsUpdateListener) : RecyclerView.ViewHolder(view) {

    fun bind(widgetType: WidgetType) {
        itemView.findViewById<TextView>(R.id.list_text).text = itemView.context.getString(widgetType.titleResId)
        itemView.findViewById<ImageView>(R.id.list_icon).setImageResource(widgetType.iconResId)
        // The click listener is set again on every bind, so a recycled row always acts on the type
        // it currently shows.
        itemView.setOnClickListener {
            WidgetType.show(widgetType, activity, listener)
        }
    }

}
