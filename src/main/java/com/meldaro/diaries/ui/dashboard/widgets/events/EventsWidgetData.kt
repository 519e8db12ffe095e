/*
 * Holds the settings of an event-list dashboard widget and loads its events off the main thread.
 * The chosen EventsGroup goes to JSON under one key and is read back from it. getDataLoader builds
 * an AsyncTask that picks a query by group and passes the result to the ListChangeListener on the
 * main thread. getWidgetTitle builds the title from the group, the category and, for Upcoming
 * only, the period. count, categories, category and widgetDataListPeriod come from DataListWidget;
 * only Upcoming reads the period while loading.
 */
package com.meldaro.diaries.ui.dashboard.widgets.events

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.core.events.query.EventQuery
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.list.base.DataListWidget
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback.ListChangeListener
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetPeriod
import com.meldaro.diaries.util.DateHelper
import org.json.JSONObject
import java.util.Calendar

class EventsWidgetData(content: String? = null) : DataListWidget<Event>(content, WidgetType.Events) {

    /**
     * Stays null until setEventsType or initializeCustomParameters sets it; the loader then falls
     * back to completed events, but getWidgetTitle throws.
     */
    var eventsType: EventsGroup? = null
        private set

    fun setEventsType(eventsType: EventsGroup) {
        this.eventsType = eventsType
    }

    override fun initializeCustomParameters(data: JSONObject) {
        super.initializeCustomParameters(data)
        // getString throws JSONException when the key is absent, and valueOf throws
        // IllegalArgumentException for a name that is not an EventsGroup constant.
        val name = data.getString(DATA_EVENTS_TYPE_KEY)
        eventsType = EventsGroup.valueOf(name)
    }

    override val isPeriodAllowed: Boolean
        get() = eventsType == EventsGroup.Upcoming

    override fun addCustomParameters(data: JSONObject) {
        super.addCustomParameters(data)
        // Writes the constant name, which valueOf in initializeCustomParameters turns back into
        // the same constant.
        data.put(DATA_EVENTS_TYPE_KEY, eventsType.toString())
    }

    /**
     * Returns a new task on each call, since one AsyncTask instance can be executed only once.
     */
    override fun getDataLoader(context: Context, listener: ListChangeListener<Event>): AsyncTask<Void, List<Event>, List<Event>> =
            object : AsyncTask<Void, List<Event>, List<Event>>() {

                override fun doInBackground(vararg params: Void): List<Event> {
                    // Copied to a local so the null check smart-casts the property for the when.
                    val eventsType = eventsType
                    if (eventsType != null) {
                        when (eventsType) {
                            EventsGroup.Completed -> return loadCompletedEvents(count)
                            EventsGroup.Missed -> return loadMissedEvents(count)
                            EventsGroup.Tasks -> return loadEventsWithoutDate(count)
                            EventsGroup.Upcoming -> return loadUpcomingEvents(count)
                        }
                    }
                    return loadCompletedEvents(count)
                }

                private fun loadCompletedEvents(limit: Long): List<Event> {
                    val events = HelperFactory.getHelper()
                            .getCompletedEventsForProfile(AppPreferences.getCurrentProfileId(context), limit, categories)
                    // Sorted by completed ascending through CompletedComparator; compareValues
                    // puts a null completed first.
                    return events.sortedWith(CompletedComparator())
                }

                private fun loadMissedEvents(limit: Long): List<Event> =
                        HelperFactory.getHelper()
                                .getMissedEvents(AppPreferences.getCurrentProfileId(context), limit, categories)

                private fun loadEventsWithoutDate(limit: Long): List<Event> =
                        HelperFactory.getHelper()
                                .getEventsWithoutDate(AppPreferences.getCurrentProfileId(context), limit, categories)

                // Expands each active reminder into its occurrences within a date window. It then
                // adds upcoming events with no reminder or with a completed reminder, sorts all of
                // them by schedule and cuts the list to limit.
                private fun loadUpcomingEvents(limit: Long): List<Event> {
                    val events = ArrayList<Event>()
                    val query = EventQuery()
                    val profileId = AppPreferences.getCurrentProfileId(context)
                    // -1 empties the query's profile filter; any other id limits the query to that
                    // one profile.
                    if (profileId == -1L) {
                        query.profileIds.clear()
                    } else {
                        query.profileIds = arrayListOf(profileId)
                    }
                    if (!categories.isEmpty()) query.categories.addAll(categories)
                    for (reminder in HelperFactory.getHelper().getActiveReminders(AppPreferences.getCurrentProfileId(context), query)) {
                        // The window starts at the start of today and ends at the end of today,
                        // and it is rebuilt for each reminder.
                        val fromInc = Calendar.getInstance()
                        DateHelper.startOfDay(fromInc)
                        val toInc = Calendar.getInstance()
                        DateHelper.endOfDay(toInc)
                        val period = widgetDataListPeriod
                        if (period != null) {
                            when (period) {
                                // Tomorrow moves both ends one day ahead. The other periods move
                                // only the end: with Week, today at 00:00 runs to the end of the
                                // same weekday next week. Today or a null period keeps the window
                                // to today.
                                WidgetPeriod.Tomorrow -> {
                                    fromInc.add(Calendar.DAY_OF_WEEK, 1)
                                    toInc.add(Calendar.DAY_OF_WEEK, 1)
                                }
                                WidgetPeriod.Week -> toInc.add(Calendar.WEEK_OF_MONTH, 1)
                                WidgetPeriod.TwoWeeks -> toInc.add(Calendar.WEEK_OF_MONTH, 2)
                                WidgetPeriod.Month -> toInc.add(Calendar.MONTH, 1)
                                WidgetPeriod.Year -> toInc.add(Calendar.YEAR, 1)
                                else -> {}
                            }
                        }
                        // limit applies to each reminder separately, so before the cut the list
                        // can hold far more than limit events.
                        events.addAll(reminder.events(fromInc.time, toInc.time, limit.toInt(), true, true))
                    }
                    events.addAll(HelperFactory.getHelper().getUpcomingEventsWithoutReminder(query))
                    events.addAll(HelperFactory.getHelper().getUpcomingEventsWithCompletedReminder(query))
                    // Any event with a null schedule throws NullPointerException here.
                    events.sortWith(ScheduleComparator)
                    var data: List<Event> = events
                    if (!events.isEmpty()) {
                        events.sortWith(ScheduleSortComparator)
                        // The list is cut only when it reaches limit: with limit 5 and 8 events
                        // the first 5 are kept. subList returns a view backed by events.
                        if (events.size >= limit) {
                            data = events.subList(0, limit.toInt())
                        }
                    }
                    return data
                }

                override fun onPostExecute(result: List<Event>) {
                    listener.onItemsChanged(result)
                }
            }

    override fun getWidgetTitle(context: Context, shortFormat: Boolean): String {
        val categoryId = category
        var categoryName: String? = null
        // -1 means no category, so no name is looked up; an id with no stored Category also leaves
        // the name null.
        if (categoryId != -1L) {
            val cat = HelperFactory.getHelper().get(Category::class, categoryId)
            if (cat != null) {
                categoryName = cat.name
            }
        }
        // Throws NullPointerException when no group has been set.
        var title = context.getString(eventsType!!.titleResId)
        val eventsType = eventsType
        if (eventsType != null) {
            when (eventsType) {
                EventsGroup.Upcoming -> {
                    // Throws when no period is set, which is why WidgetType.show gives Upcoming
                    // widgets Week. The long format gives "title / period" or "title: category /
                    // period"; the short format returns the bare title without the category.
                    val periodName = widgetDataListPeriod!!.toLabel(context)
                    if (!shortFormat)
                        title = if (categoryName == null) {
                            String.format("%s / %s", title, periodName)
                        } else {
                            String.format("%s: %s / %s", title, categoryName, periodName)
                        }
                    return title
                }
                else -> {}
            }
        }
        // Other groups add the category only in the long format, as "title: category".
        if (categoryName != null && !shortFormat) {
            title = String.format("%s: %s", title, categoryName)
        }
        return title
    }

    companion object {
        private const val DATA_EVENTS_TYPE_KEY = "events_type"
    }
}
