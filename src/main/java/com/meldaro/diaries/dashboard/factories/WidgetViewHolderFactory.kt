/*
 * Turns a RecyclerView view type back into a WidgetType and builds the matching dashboard holder.
 * It inflates that type's layout into the given parent. WidgetAdapter calls it from
 * onCreateViewHolder with the id it reported from getItemViewType. Only event widgets receive the
 * event listener.
 */
package com.meldaro.diaries.dashboard.factories

import android.view.LayoutInflater
import android.view.ViewGroup
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.dashboard.holders.WidgetViewHolder
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.addbutton.AddWidgetViewHolder
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.events.EventsHolder
import com.meldaro.diaries.ui.dashboard.widgets.notes.view.NotesWidgetHolder

object WidgetViewHolderFactory {

    fun createViewHolder(
        group: ViewGroup,
        viewType: Int,
        activity: MainActivity,
        eventListener: EventListener
    ): WidgetViewHolder {
        val widgetType = WidgetType.fromId(viewType)
        return when (widgetType) {
            WidgetType.Events -> {
                // attachToRoot is false because RecyclerView attaches holder views itself, while
                // passing group still lets the layout params resolve against it.
                val view = LayoutInflater.from(group.context)
                    .inflate(WidgetType.Events.viewType, group, false)
                EventsHolder(
                    view, activity, eventListener
                )
            }
            WidgetType.Notes -> {
                val view = LayoutInflater.from(group.context)
                    .inflate(WidgetType.Notes.viewType, group, false)
                NotesWidgetHolder(view, activity)
            } else -> {
            val view = LayoutInflater.from(group.context)
                .inflate(WidgetType.ButtonAdd.viewType, group, false)
                AddWidgetViewHolder(view, activity)
            }
        }
    }

}
