/*
 * Dashboard widget holder that fills a list with the events chosen by an EventsWidgetData.
 * bindWidget calls reloadList, which installs a fresh EventsAdapter and starts a loader with this
 * holder as its ListChangeListener. The loader's results return through onItemsChanged, which
 * fills the adapter and hides the progress indicator. The empty-state image and text depend on the
 * widget's events group. The show-more action either rewrites the shared HistoryAdapter.filter and
 * opens the menu, or switches to the tasks list. Each bound widget must be an EventsWidgetData, or
 * the casts throw.
 */
package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.events

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback.ListChangeListener
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.config.EventsListConfigurator
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.dashboard.widgets.list.base.WidgetViewHolder
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

class EventsHolder(view: View, activity: MainActivity, private val eventListener: EventListener)
    : WidgetViewHolder(view, activity), ListChangeListener<Event> {

    override fun bindWidget(widget: Widget) {
        super.bindWidget(widget)
        // Every bind builds a new, empty adapter and starts a new load, so a reused holder does
        // not keep the previous widget's rows.
        reloadList()
    }

    /**
     * The cast relies on the EventsAdapter installed by reloadList during bindWidget.
     */
    override fun onItemsChanged(items: List<Event>) {
        (itemView.findViewById<RecyclerViewEmptySupport>(R.id.list_in_widget).adapter as EventsAdapter).setEvents(items)
        // Runs for an empty result too, so the progress indicator is hidden when the list is
        // empty.
        hideProgress()
    }

    private fun loadEvents(widget: EventsWidgetData) {
        // Passing this holder as the listener is what routes loaded items back to onItemsChanged.
        load(widget.getDataLoader(itemView.context, this))
    }

    private fun applyFilters(isPast: Boolean, isFuture: Boolean, from: Date?, to: Date?) {
        // A single filter object reached through the class, not a copy. Each field below
        // overwrites what any earlier click left behind.
        val filter = HistoryAdapter.filter
        filter.past = isPast
        filter.future = isFuture
        filter.from = from
        filter.to = to
        filter.categories.clear()
        filter.profileIds.clear()

        // With id -1, the filter gets the id of every stored profile. Otherwise it gets only the
        // current one.
        if (AppPreferences.getCurrentProfileId(itemView.context) == -1L) {
            filter.profileIds.addAll(HelperFactory.getHelper().profiles.map { it.id })
        } else filter.profileIds.add(AppPreferences.getCurrentProfileId(itemView.context, true))
        // The filter is changed in place and takes effect when the history screen opens here.
        activity.showMenu()
    }

    private fun reloadList() {
        // The layout manager and adapter are replaced on each reload, which the cast in
        // onItemsChanged depends on.
        itemView.findViewById<RecyclerViewEmptySupport>(R.id.list_in_widget).layoutManager = LinearLayoutManager(itemView.context)
        itemView.findViewById<RecyclerViewEmptySupport>(R.id.list_in_widget).adapter = EventsAdapter(eventListener)
        itemView.findViewById<RecyclerViewEmptySupport>(R.id.list_in_widget).visibility = View.VISIBLE
        loadEvents(widget as EventsWidgetData)
    }

    /**
     * Only Upcoming gets its own image. Missed, Completed and Tasks all share the reminders image.
     */
    override val emptyImageRes get() = when ((widget as EventsWidgetData).eventsType) {
        EventsGroup.Upcoming -> R.drawable.empty_list_main
        else -> R.drawable.empty_list_reminders
    }

    override val emptyTextRes get() = when {
        (widget as EventsWidgetData).eventsType == EventsGroup.Tasks -> R.string.tasks_list_empty
        // Tasks is checked first, so a tasks widget never queries the reminder count. For example,
        // a Missed widget whose category has 3 active reminders shows the no-missed text, while
        // one with 0 shows main_list_empty.
        HelperFactory.getHelper().getActiveRemindersCount(widget.category) > 0 -> when ((widget as EventsWidgetData).eventsType) {
            EventsGroup.Upcoming -> R.string.widget_list_no_upcoming_events
            EventsGroup.Missed -> R.string.widget_list_no_missed_events
            else -> R.string.widget_list_no_completed_events
        }
        else -> R.string.main_list_empty
    }

    override val firstActionText get() = itemView.context.getString(R.string.widget_button_show_more)

    override val firstActionListener get() = View.OnClickListener {

        when ((widget as EventsWidgetData).eventsType) {
            EventsGroup.Upcoming -> {
                // Future events from the start of today, with no upper bound.
                val cal = Calendar.getInstance()
                DateHelper.startOfDay(cal)
                applyFilters(false, true, cal.time, null)
            }
            EventsGroup.Missed -> {
                // Past events up to the end of today, with no lower bound.
                val cal = Calendar.getInstance()
                DateHelper.endOfDay(cal)
                applyFilters(true, false, null, cal.time)
            }

            // Completed only sets past, with no date limits.
            EventsGroup.Completed -> applyFilters(true, false, null, null)

            EventsGroup.Tasks -> {
                activity.switchFragment(TasksListFragment(), 1, R.id.navigation_tasks,
                        AppPreferences.getCurrentProfileId(itemView.context))
            }
            else -> {}
        }
    }

    override val configMenuListener get() = View.OnClickListener {
        // A new configurator is made per click, with this holder as its update listener and the
        // widget set before it is shown.
        val configurator = EventsListConfigurator()
        configurator.widgetList = widget as EventsWidgetData
        configurator.setUpdateListener(this)
        configurator.show(activity.supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
    }

    override fun hasFirstSupportAction() = true

    override fun hasSupportLine() = true

}
