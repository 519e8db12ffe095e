/*
 * Keeps the ordered list of dashboard widgets and hands holder creation to
 * WidgetViewHolderFactory, using each widget's type id as its view type. During a drag,
 * canItemMove reorders the list one step at a time and keeps every widget's stored position field
 * in step. Once the drag ends, onItemMoved writes the affected range to the database helper.
 */
package com.meldaro.diaries.dashboard.holders

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.dashboard.factories.WidgetViewHolderFactory
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import java.util.Collections
import kotlin.math.max
import kotlin.math.min

class WidgetAdapter(private val activity: MainActivity, private val eventListener: EventListener) :
    RecyclerView.Adapter<WidgetViewHolder>(), TasksListFragment.ItemMoveListener {

    private val widgets = ArrayList<Widget>()

    override fun getItemCount(): Int = widgets.size
    /**
     * widgetType must be non-null here, and its id comes back as viewType in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = widgets[position].widgetType!!.id

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): WidgetViewHolder {
        return WidgetViewHolderFactory.createViewHolder(
            group, viewType, activity, eventListener
        )
    }

    override fun onBindViewHolder(holder: WidgetViewHolder, position: Int) {
        holder.bindWidget(widgets[position])
    }

    fun setWidgets(widgets: List<Widget>) {
        this.widgets.clear()
        this.widgets.addAll(widgets)
        notifyDataSetChanged()
    }

    /**
     * Redraws each Events widget whose group is in eventTypes and leaves every other widget
     * untouched; notifyEventsTypeChanged below does the same for a single group.
     */
    fun notifyEventsTypesChanged(eventTypes: List<EventsGroup>) {
        val positions = ArrayList<Int>()
        // Only Events widgets reach the cast to EventsWidgetData, because the type check comes first.
        widgets.forEachIndexed { index, widget ->
            if (widget.widgetType == WidgetType.Events &&
                eventTypes.contains((widget as EventsWidgetData).eventsType)
            ) {
                positions.add(index)
            }
        }
        positions.forEach {
            notifyItemChanged(it)
        }
    }

    fun notifyEventsTypeChanged(eventsType: EventsGroup) {
        val positions = ArrayList<Int>()
        widgets.forEachIndexed { index, widget ->
            if (widget.widgetType == WidgetType.Events && (widget as EventsWidgetData).eventsType == eventsType) {
                positions.add(index)
            }
        }
        positions.forEach {
            notifyItemChanged(it)
        }
    }

    override fun canItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // The last position cannot be a move target.
        if (fromPosition == toPosition || toPosition == widgets.size-1) {
            return false
        }

        // A downward move walks the item forward one slot at a time. From 1 to 3, the moved
        // widget's position rises by 2, and the widgets at 2 and 3 each drop by 1 and shift to 1
        // and 2.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                widgets[i].position++
                widgets[i + 1].position--
                Collections.swap(widgets, i, i + 1)
            }
        } else if (fromPosition >= toPosition + 1) {
            for (i in fromPosition downTo toPosition + 1) {
                widgets[i].position--
                widgets[i - 1].position++
                Collections.swap(widgets, i, i - 1)
            }
        }
        // One notifyItemMoved covers the whole shift, since the list already holds the final
        // order.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    override fun onItemMoved(fromPosition: Int, toPosition: Int) {
        // Both ends are included because every widget in between had its position changed; a move
        // from 1 to 3 saves indices 1, 2 and 3.
        widgets.subList(min(fromPosition, toPosition), max(fromPosition, toPosition) + 1).forEach {
            HelperFactory.getHelper().saveWidget(it)
        }
    }
}
