/*
 * RecyclerView adapter that turns a fixed list of WidgetType values into rows of the shared
 * item_list layout. It only passes the activity and listener on to each WidgetListViewHolder,
 * which binds the row and handles clicks.
 */
package com.meldaro.diaries.ui.dashboard.widgets.addsheet.items

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetType

class WidgetListAdapter(private val items: List<WidgetType>,
                        private val activity: AppCompatActivity,
                        private val listener: WidgetsUpdateListener) : RecyclerView.Adapter<WidgetListViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WidgetListViewHolder {
        val view =
                LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false)
        return WidgetListViewHolder(view, activity, listener)
    }

    override fun onBindViewHolder(holder: WidgetListViewHolder, position: Int) {
        holder.bind(items[position])
    }
}
