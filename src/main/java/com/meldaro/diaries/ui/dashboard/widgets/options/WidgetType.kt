/*
 * Lists the dashboard widget kinds with their title and icon resources. show opens the
 * configuration dialog for a kind. Notes gets a NoteListConfigurator holding a new WidgetNotes.
 * Every other kind gets an EventsListConfigurator holding a new EventsWidgetData whose EventsGroup
 * matches the kind. The listener is attached before the dialog is shown.
 */
package com.meldaro.diaries.ui.dashboard.widgets.options

import androidx.appcompat.app.AppCompatActivity
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetConfiguratorFragment
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.config.EventsListConfigurator
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes.WidgetNotes
import com.meldaro.diaries.ui.dashboard.widgets.notes2.NoteListConfigurator

enum class WidgetType(val titleResId: Int, val iconResId: Int) {
    UpcomingEvents(R.string.widget_title_upcoming_events, R.drawable.ic_widget_image_upcoming_events),
    MissedEvents(R.string.widget_title_missed_events, R.drawable.ic_widget_image_missed_events),
    Tasks(R.string.widget_title_tasks, R.drawable.format_list_checkbox),
    CompletedEvents(R.string.widget_title_completed_events, R.drawable.ic_widget_image_completed_events),
    Notes(R.string.widget_title_notes, R.drawable.ic_note);

    companion object {
        fun show(type: WidgetType, activity: AppCompatActivity, listener: WidgetsUpdateListener) {
            val fragment: WidgetConfiguratorFragment<*>
            when (type) {
                // Notes is the only kind that skips the events path.
                Notes -> {
                    fragment = NoteListConfigurator()
                    (fragment as NoteListConfigurator).widgetList = WidgetNotes()
                }
                else -> {
                    fragment = EventsListConfigurator()
                    val data = EventsWidgetData()
                    // Maps the kind to a group. CompletedEvents, and any constant added later
                    // without its own case, lands on Completed.
                    val dataType = when (type) {
                        UpcomingEvents -> {
                            // Upcoming must start with a period because getWidgetTitle
                            // dereferences widgetDataListPeriod for that group; Week is the
                            // default.
                            data.setDataListPeriod(WidgetPeriod.Week)
                            EventsGroup.Upcoming
                        }
                        MissedEvents -> EventsGroup.Missed
                        Tasks -> EventsGroup.Tasks
                        else -> EventsGroup.Completed
                    }
                    // Set before the data is handed to the configurator, so the configurator never
                    // sees a null group.
                    data.setEventsType(dataType)
                    (fragment as EventsListConfigurator).widgetList = data
                }
            }
            // Set before show so the fragment already holds the listener when it appears.
            fragment.setUpdateListener(listener)
            fragment.show(activity.supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
        }
    }
}
