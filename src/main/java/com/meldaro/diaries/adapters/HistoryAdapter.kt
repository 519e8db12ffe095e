/*
 * Shows events in a RecyclerView grouped into one section per day, loading them a page at a time
 * on a background thread and updating single rows when an event changes. LoadTask runs loadEvents
 * under the adapter's lock. loadEvents merges stored events with events generated from the active
 * reminders, cuts the sorted list at a day boundary and moves calendar on to the next day. The
 * task groups the page into sectionsByDate, then adds those sections on the main thread, inserting
 * an ad section after every eventsPerAd events. The EventListener callbacks move, remove or
 * re-sort one event and save it, and call reset when the target day has no section.
 */
package com.meldaro.diaries.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.holders.EventViewHolder
import com.meldaro.diaries.core.events.processing.loader.EventsLoader
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.core.events.query.EventQuery
import com.meldaro.diaries.db.data.Portion
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.logic.firebase.NotificationWarningManager
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.ViewHelper
import io.github.luizgrp.sectionedrecyclerviewadapter.Section
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.LinkedHashMap

/**
 * listener is optional and is only told to refresh after a load is shown; it is not used for event
 * callbacks, which this adapter handles itself.
 */
open class HistoryAdapter(val context: Context, val listener: Refreshable?)
    : SectionedRecyclerViewAdapter(), EventListener {

    // флаг - определяет, выполняется ли в данный момент операция загрузки в фоновом режиме
    var isLoading = false
    // последняя секция в списке
    var lastSection: EventSection? = null
    // фоновая операция загрузки
    private var loadTask: LoadTask? = null

    // количество элементов, добавленных после последнего рекламного блока
    var itemsSinceLastAd = 0

    // дата, с которой загружается следующая порция
    var calendar: Calendar? = null

    // текущий объект загруженных данных
    val portion = Portion(defaultPortionSize, 0L)

    /**
     * Holds the sections built by the latest load, keyed by the start of their day. It is cleared
     * at the start of every load, so findSection only sees days from the most recent page.
     * LinkedHashMap keeps insertion order, which is the order onPostExecute adds them to the list.
     */
    val sectionsByDate = LinkedHashMap<Date, EventSection>()

    /**
     * When this is 0, onPostExecute never inserts ad sections.
     */
    val eventsPerAd = NotificationWarningManager.nativeAdHistoryEvents

    // список активных напоминаний
    private val reminders = ArrayList<Reminder>()
    /**
     * Default header action for EventSection. onBindHeaderViewHolder compares against this exact
     * instance by reference to decide whether the header is clickable.
     */
    private val emptyCallback: () -> Unit = { }

    /**
     * Reminders must be loaded before the first loadEvents, because that method generates events
     * from them.
     */
    init {
        reloadReminders()
    }

    /**
     * Each call creates a new task and replaces loadTask, so cancelLoading only reaches the most
     * recent one.
     */
    open fun startLoading() {
        isLoading = true
        loadTask = LoadTask(this)
        AppHelper.instance.executeOnThreadPool(loadTask!!)
    }

    fun cancelLoading() {
        loadTask?.cancel(true)
    }

    /**
     * Set by LoadTask when a page comes back shorter than portion.itemsOnPage; loadNextPortion
     * does nothing after that.
     */
    val isPortionLoaded: Boolean
        get() = portion.isLoaded

    /**
     * Hooks that subclasses override: whether day headers are shown, the sort order used when
     * events move, whether rows can be completed, and whether the profile is shown on each row.
     */
    protected open val isGroupedByDate: Boolean
        get() = true

    open val isAscending: Boolean
        get() = true

    protected open val isCompletionEnabled: Boolean
        get() = true

    protected open val hasMultipleProfiles: Boolean
        get() = HelperFactory.getHelper().profilesCount > 1

    /**
     * calendar, not currentPage, decides where the next page starts.
     */
    fun loadNextPortion() {
        if (!isPortionLoaded) {
            portion.currentPage = portion.currentPage + 1
            startLoading()
        }
    }

    /**
     * The running task is cancelled before the sections are cleared. Reminders are reloaded before
     * startLoading because loadEvents reads them. A load still running in the background holds
     * the adapter's lock, so reset waits for it before changing the fields it uses.
     */
    @Synchronized
    open fun reset() {
        calendar = null
        portion.currentPage = 0L
        portion.isLoaded = false
        cancelLoading()
        // Clears the sections from the adapter itself. sectionsByDate is cleared separately
        // because it is only a working map for the next load.
        super.removeAllSections()
        itemsSinceLastAd = 0
        sectionsByDate.clear()

        reloadReminders()
        startLoading()
    }

    /**
     * Builds one page. If no page has been loaded yet, the page starts at filter.startDate.
     * Otherwise it starts at calendar, which the previous call set to the day after its last
     * event. It also advances calendar for the next call, so pages must be loaded in order.
     */
    protected open fun loadEvents(): List<Event> {
        var startDate: Date? = null
        if (calendar == null && filter.startDate != null) {
            calendar = Calendar.getInstance()
            calendar!!.time = filter.startDate!!
        }

        val eventsList = ArrayList<Event>()
        if (calendar != null) {
            startDate = calendar!!.time
        }

        eventsList.addAll(EventsLoader.loadEvents(startDate, filter.endDate))

        // filter lives in the companion object, so every adapter instance uses the same query.
        for (reminder in reminders) {
            // напоминания учитываются, только если фильтр показывает события и включает профиль напоминания
            // (an empty profile list stands for every profile)
            if (((filter.showScheduled || filter.showCompleted) && (filter.profileIds.isEmpty() || filter.profileIds.contains(reminder.profile!!.id)))) {
                // дата в самом дальнем будущем по которую генерировать события
                val remindersDate = Calendar.getInstance()
                // Events are generated up to the end of today. When paging has started, the limit
                // becomes the later of the reminder's start and calendar, and it is capped at
                // filter.endDate further down.
                DateHelper.instance.endOfDay(remindersDate)
                if (calendar != null) {
                    remindersDate.time = if (reminder.startDate!!.after(calendar!!.time))
                        reminder.startDate!!
                    else
                        calendar!!.time
                }

                // Passed as toOffset to reminder.events. For a ReminderPeriod.Other reminder it is
                // multiplied by remindEvery, so remindEvery = 3 gives 90. It is set to 0 when the
                // range is cut at filter.endDate.
                var monthForHideEvents = 30

                if (reminder.reminderPeriod == ReminderPeriod.Other) {
                    if (reminder.reminderRepeat == null)
                        // The repeat settings are fetched lazily and cached on the reminder
                        // object, because the multiplication below needs them.
                        reminder.reminderRepeat = HelperFactory.getHelper().getPeriodRepeatForReminder(reminder.id)
                    monthForHideEvents *= reminder.reminderRepeat!!.remindEvery // расширяем область поиска для циклических событий
                }

                if (filter.endDate != null && remindersDate.time.after(filter.endDate)) {
                    remindersDate.time = filter.endDate!!
                    monthForHideEvents = 0
                }

                // skipDateCheck is true when there is no page start or the page starts before the
                // reminder does. isOneTimeReminder is true only for a Once reminder whose
                // generation limit lies after its start.
                val skipDateCheck = startDate == null || startDate.before(reminder.startDate)
                val isOneTimeReminder = reminder.reminderPeriod == ReminderPeriod.Once && (remindersDate.time.after(reminder.startDate))
                eventsList.addAll(reminder.events(startDate, remindersDate.time,
                        upcoming = filter.showScheduled, deferred = filter.showScheduled,
                        history = filter.showCompleted, beforeStart = skipDateCheck,
                        afterStart = isOneTimeReminder, toOffset = monthForHideEvents, filterWithDate = false))
            }
        }

        // With no events there is nothing to sort, and calendar is left unchanged.
        if (eventsList.isEmpty())
            return emptyList()

        EventScheduler.instance.sortEvents(eventsList)

        // отбрасываем элементы за пределом страницы
        val filteredList = ArrayList<Event>()
        // The page is cut only at day changes, so a day is never split across pages. pageItems
        // counts day changes, not events. For example, 20 events on day A and 15 on day B: the
        // first event of B gives pageItems = 1 with 20 kept, so B is taken whole (35 kept); the
        // first event of day C gives pageItems = 2 and, since 35 ≥ 30, the loop stops.
        var pageDate = EventScheduler.instance.getEffectiveDate(eventsList[0])
        var pageItems = 0
        for (event in eventsList) {
            val eventDate = EventScheduler.instance.getEffectiveDate(event)
            if (!DateHelper.instance.isSameDay(eventDate, pageDate)) {
                pageItems++
                if (pageItems == defaultPortionSize || filteredList.size >= defaultPortionSize)
                    break
                pageDate = eventDate
            }
            // pageDate only changes at a day boundary, so once the current day is past
            // filter.endDate, every later event is dropped too.
            if (filter.endDate != null && pageDate.after(filter.endDate))
                break
            else
                filteredList.add(event)
        }

        if (filteredList.isEmpty())
            return emptyList()

        // добавляем к событию виртуальное событие - в счет количества повторов
        for (event in filteredList.filter { e -> e.reminder?.reminderPeriod == ReminderPeriod.Other && e.reminder!!.reminderRepeat?.repeatEnd == RepeatEnd.AfterEventCount }) {
            if (event.status == EventStatus.Scheduled || event.status == EventStatus.Deferred)
                event.reminder!!.virtualEventsCount++
        }

        // The next page starts at the start of the day after the last effective date.
        // Calendar.add with DAY_OF_WEEK moves by whole days.
        if (calendar == null) calendar = Calendar.getInstance()
        // Example: if the last kept event's effective date is day D at 18:00, calendar becomes the
        // start of day D+1, and the next page begins there.
        val lastItem = filteredList[filteredList.size - 1]
        calendar!!.time = EventScheduler.instance.getEffectiveDate(lastItem)
        calendar!!.add(Calendar.DAY_OF_WEEK, 1)
        DateHelper.instance.startOfDay(calendar!!)
        return filteredList
    }

    /**
     * Returns null for a date outside the filter range. For a date inside the range it returns the
     * section from the latest page, or throws IllegalStateException if that day has none. Callers
     * catch the exception and reset the whole list.
     */
    private fun findSection(date: Date): EventSection? {
        // дата не входит в диапазон фильтра
        if (filter.startDate != null && date.before(filter.startDate) || filter.endDate != null && date.after(filter.endDate))
            return null

        var dateKey = DateHelper.instance.calendarOf(date)
        DateHelper.instance.startOfDay(dateKey)
        return if (sectionsByDate.containsKey(dateKey.time)) sectionsByDate[dateKey.time] else throw IllegalStateException()
    }

    /**
     * The index is read before removal, because the remove notification needs the position the row
     * used to have.
     */
    private fun removeEvent(event: Event, section: EventSection?) {
        if (section != null) {
            val index = section.events.indexOf(event)
            section.events.remove(event)
            notifyItemRemovedFromSection(section, index)
            hideSectionIfEmpty(section)
        }
    }

    /**
     * The event is always saved first, even when neither section is found and the list is left
     * unchanged.
     */
    private fun moveEvent(event: Event, fromSection: EventSection?, toSection: EventSection?) {
        HelperFactory.getHelper().updateEvent(event)

        val pos: Int
        if (fromSection == null && toSection == null)
            return
        // Within the same section, re-sorting may move the row. The change notification afterwards
        // rebinds it, because its status or date changed.
        if (fromSection == toSection) {
            val indexFrom = toSection!!.events.indexOf(event)
            toSection.sortEvents(isAscending)
            val indexTo = toSection.events.indexOf(event)
            notifyItemMovedInSection(toSection, indexFrom, indexTo)
            notifyItemChangedInSection(toSection, indexTo)
        } else {
            if (fromSection != null)
                removeEvent(event, fromSection)
            if (toSection != null) {
                toSection.events.add(event)
                toSection.sortEvents(isAscending)
                // If the event is the first in a hidden section, making the section visible
                // already shows the row, so a separate insert notification is only sent otherwise.
                if (!showSectionIfNeeded(toSection)) {
                    pos = toSection.events.indexOf(event)
                    notifyItemInsertedInSection(toSection, pos)
                }
            }
        }
    }

    // показывает секцию, в которую добавлено первое событие
    private fun showSectionIfNeeded(section: EventSection): Boolean {
        // Returns true only when the section has exactly one event and was hidden, which tells
        // moveEvent that no insert notification is needed.
        if (section.events.size == 1 && !section.isVisible()) {
            section.setVisible(true)
            notifySectionChangedToVisible(section)
            return true
        }
        return false
    }

    // скрывает секцию, в которой не осталось событий
    private fun hideSectionIfEmpty(section: EventSection) {
        if (section.events.isEmpty() && section.isVisible()) {
            // The position is read while the section is still visible, because the hide
            // notification needs the place the section occupied.
            val pos = getSectionPosition(section)
            section.setVisible(false)
            notifySectionChangedToInvisible(section, pos)
        }
    }

    /**
     * Called after an event's status or completion changes. If the event still passes the filter
     * it is moved between day sections; otherwise it is removed from the list and saved.
     */
    private fun refreshEvent(event: Event) {
        if (matchesFilter(event)) {
            var fromSection: EventSection?
            var toSection: EventSection?
            if (event.isEventCompleted) {
                // A completed event moves from its scheduled day to its completion day. Sections
                // are looked up by tag, and each tag is the formatted date of its day, as given to
                // addSection in onPostExecute.
                fromSection = getSection(DateHelper.instance.formatDate(event.schedule!!)) as EventSection?
                toSection = getSection(DateHelper.instance.formatDate(event.completed!!)) as EventSection?
            } else {
                // For an event that is not completed, the old section is found by searching for
                // the same reminder and effective date, because the event's own dates may already
                // have changed.
                fromSection = findSectionForEvent(event)
                toSection = getSection(DateHelper.instance.formatDate(event.schedule!!)) as EventSection?

                if (toSection == null) {
                    try {
                        // The scheduled day has no section yet. If the day belongs to the latest
                        // page, its section is used; if no section exists for it, the event is
                        // saved and the whole list is reloaded.
                        toSection = findSection(event.schedule!!)
                    } catch (ex: IllegalStateException) {
                        HelperFactory.getHelper().updateEvent(event)
                        reset()
                        return
                    }

                }
            }
            moveEvent(event, fromSection, toSection)
        } else {
            removeEventFromSection(event)
            HelperFactory.getHelper().updateEvent(event)
        }
    }

    /**
     * Returns the first section holding an event of the same reminder with the same effective date.
     */
    private fun findSectionForEvent(event: Event): EventSection? {
        // Events without a reminder share the id -1, so any such event with the same effective
        // date counts as a match.
        val reminderId = getReminderId(event)
        val date = EventScheduler.instance.getEffectiveDate(event)

        for (section in getSectionsMap().values) {
            if (section is EventSection) {
                var isFound = false
                for (curEvent in section.events) {
                    if (EventScheduler.instance.getEffectiveDate(curEvent) == date && getReminderId(curEvent) == reminderId) {
                        isFound = true
                        break
                    }
                }
                if (isFound) {
                    return section
                }
            }
        }
        return null
    }

    private fun getReminderId(event: Event): Long {
        return if (event.reminder != null)
            event.reminder!!.id
        else
            -1
    }

    /**
     * Picks the section from the event's current dates: the completion date for completed events,
     * the creation date when there is no schedule, and the schedule date otherwise. The cast is
     * non-nullable, so a date with no section makes it throw.
     */
    private fun getSectionForEvent(event: Event): EventSection {
        return when {
            event.isEventCompleted -> getSection(DateHelper.instance.formatDate(event.completed!!)) as EventSection
            event.schedule == null -> getSection(DateHelper.instance.formatDate(event.creationDate!!)) as EventSection
            else -> getSection(DateHelper.instance.formatDate(event.schedule!!)) as EventSection
        }
    }

    private fun removeEventFromSection(event: Event) {
        removeEvent(event, findSectionForEvent(event))
    }

    /**
     * Uses the shared filter, so reminders shown always follow the current query. reset calls this
     * again before each reload.
     */
    private fun reloadReminders() {
        reminders.clear()
        reminders.addAll(HelperFactory.getHelper().getActiveReminders(query = filter))
    }

    /**
     * A completed event needs showCompleted, and any other event needs showScheduled.
     */
    open fun matchesFilter(event: Event): Boolean {
        return event.isEventCompleted && filter.showCompleted || !event.isEventCompleted && filter.showScheduled
    }

    /**
     * The row is removed from the list before ViewHelper deletes the event.
     */
    override fun onEventDeleteRequested(event: Event) {
        removeEventFromSection(event)
        ViewHelper.instance.deleteEvent(context, event)
    }

    /**
     * Completed events and events without a reminder open the event editor with the whole event.
     * Others open the reminder editor by id. The context must be an Activity.
     */
    override fun onEventViewClicked(event: Event, view: View) {
        // The whole event is sent to EditEventActivity as the "entity" extra, while
        // EditReminderActivity gets only the reminder id as "entity_id".
        if (event.isEventCompleted || event.reminder == null) {
            val intent = Intent(context, EditEventActivity::class.java)
            intent.putExtra("entity", event)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
        } else {
            val intent = Intent(context, EditReminderActivity::class.java)
            intent.putExtra("entity_id", event.reminder!!.id)
            context.startActivity(intent)
            (context as Activity).overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
        }
    }

    override fun onEventStatusChanged(event: Event, oldStatus: EventStatus, newStatus: EventStatus) {
        refreshEvent(event)
    }

    /**
     * The old section must be found before the event's dates change, because getSectionForEvent
     * reads those dates. A completed event gets a new completion date; any other event is deferred
     * to the new date.
     */
    override fun onEventDateChanged(event: Event, newEventDate: Date) {
        // данные до изменений
        val fromSection = getSectionForEvent(event)

        // данные новой даты
        if (event.isEventCompleted)
            event.completed = newEventDate
        else
            event.defer(newEventDate)

        var toSection = getSection(DateHelper.instance.formatDate(newEventDate)) as EventSection?
        if (toSection == null) {
            try {
                // The fallback looks up the effective date rather than newEventDate; if that day
                // has no section, the event is saved and the list reloads.
                toSection = findSection(EventScheduler.instance.getEffectiveDate(event))
            } catch (ex: IllegalStateException) {
                HelperFactory.getHelper().updateEvent(event)
                reset()
                return
            }
        }

        moveEvent(event, fromSection, toSection)
    }

    override fun onEventCompletionToggled(event: Event) {
        when {
            // An event without a schedule has no scheduled day for refreshEvent to look up, so it
            // is saved and the whole list is reloaded.
            event.schedule == null -> {
                event.isEventCompleted = !event.isEventCompleted
                HelperFactory.getHelper().updateEvent(event)
                reset()
            }
            else -> {
                event.isEventCompleted = !event.isEventCompleted
                refreshEvent(event)
            }
        }
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread (standard
     * AsyncTask behaviour). Sections built here only reach the adapter in onPostExecute.
     */
    inner class LoadTask(private val owner: HistoryAdapter) : AsyncTask<Void, Void, Void>() {

        override fun doInBackground(vararg params: Void?): Void? {
            // reset waits on the same lock, so the two never change these fields at once.
            synchronized(owner) {
                owner.sectionsByDate.clear()
                val eventsList = owner.loadEvents()
                val hasMultipleProfiles = owner.hasMultipleProfiles

                eventsList.forEachIndexed{ i, event ->
                    if (isCancelled) {
                        owner.sectionsByDate.clear()
                        // forEachIndexed is inline, so this return leaves doInBackground itself,
                        // not just the lambda.
                        return null
                    }

                    val date = EventScheduler.instance.getEffectiveDate(event)
                    var dateKey = DateHelper.instance.calendarOf(date)
                    DateHelper.instance.startOfDay(dateKey)

                    // A day that already has a section from an earlier page gets its events added
                    // to that section. It is not put into sectionsByDate, so onPostExecute does
                    // not add it a second time.
                    var section = owner.getSection(DateHelper.instance.formatDate(date)) as EventSection?

                    if (section == null) {
                        if (owner.sectionsByDate.containsKey(dateKey.time)) {
                            section = owner.sectionsByDate[dateKey.time]
                        } else {
                            val formattedDate = DateHelper.instance.formatDateWithYear(owner.context, dateKey.time)
                            section = owner.EventSection(formattedDate, listener = owner, showStatus = false, showProfile = hasMultipleProfiles)
                            section.setVisible(true)
                            section.setHasHeader(owner.isGroupedByDate)
                            owner.sectionsByDate[dateKey.time] = section
                        }
                    }

                    // Each event moves the footer off the previous last section, so after the loop
                    // only the section of the final event can carry the loading footer.
                    section!!.events.add(event)
                    owner.lastSection?.setHasFooter(false)
                    owner.lastSection = section
                }

                // проверяем - это последняя страница или нет
                owner.portion.isLoaded = (eventsList.size < owner.portion.itemsOnPage)

                // у последней группы индикатор загрузки виден, только если есть ещё страницы
                owner.lastSection?.setHasFooter(!owner.portion.isLoaded)

                return null
            }
        }

        /**
         * itemsSinceLastAd carries over between pages. For example, with eventsPerAd = 10 and
         * sections of 4 and 7 events, the total reaches 11 after the second section, so an ad
         * section follows it and the count restarts at 0.
         */
        override fun onPostExecute(v: Void?) {
            owner.isLoading = false

            if (!isCancelled) {
                for ((key, value) in owner.sectionsByDate) {
                    owner.itemsSinceLastAd += value.events.size
                    owner.addSection(DateHelper.instance.formatDate(key), value)

                    if (owner.eventsPerAd != 0L && owner.itemsSinceLastAd >= owner.eventsPerAd) {
                        owner.addSection(owner.NativeAdSection())
                        owner.itemsSinceLastAd = 0
                    }
                }

                // A full refresh is used because doInBackground may have added events to sections
                // already in the adapter.
                owner.notifyDataSetChanged()
                owner.listener?.refresh()
            }
        }
    }

    /**
     * Each instance holds the events of one day, sorted by effective date. The section uses the
     * event row layout, the day header layout and a progress-bar footer for the loading indicator.
     */
    inner class EventSection(private val title: String, val events: MutableList<Event> = ArrayList(), private val listener: EventListener, private val showStatus: Boolean = true, private val showProfile: Boolean = false, val onHeaderClick: () -> Unit = emptyCallback)
        : Section(SectionParameters.Builder(R.layout.item_event).headerResourceId(R.layout.item_main_header).footerResourceId(R.layout.view_progress_bar).build()) {

        /**
         * A section built without events starts hidden. The footer starts off; LoadTask turns it
         * on only for the last section when more pages remain.
         */
        init {
            setVisible(events.isNotEmpty())
            super.setHasFooter(false)
        }

        override fun getContentItemsTotal(): Int {
            return events.size
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val event = events[position]

            val viewHolder = holder as EventViewHolder
            viewHolder.bind(event)
            // When completion is disabled, the completed state is set after bind so the row still
            // shows it.
            if (!isCompletionEnabled)
                viewHolder.setCompleted(event.isEventCompleted)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder.itemView
            headerHolder.findViewById<TextView>(com.meldaro.diaries.R.id.item_main_header).text = title

            val moreButton = headerHolder.findViewById<TextView>(com.meldaro.diaries.R.id.item_main_header_all)
            // The "all" button and header click are enabled only when a callback other than the
            // shared emptyCallback was passed.
            moreButton.visibility = if (onHeaderClick != emptyCallback) View.VISIBLE else View.GONE
            if (onHeaderClick != emptyCallback) {
                headerHolder.setOnClickListener { onHeaderClick() }
            } else {
                headerHolder.setOnClickListener(null)
                headerHolder.isClickable = false
            }
        }

        /**
         * Lists with fewer than two events are not sorted.
         */
        fun sortEvents(ascending: Boolean) {
            if (ascending) {
                if (events.size > 1)
                    Collections.sort(events, EventDateAscComparator())
            } else {
                if (events.size > 1)
                    Collections.sort(events, EventDateDescComparator())
            }
        }

        override fun getItemViewHolder(view: View): EventViewHolder {
            return EventViewHolder(view, listener, showStatus, showProfile)
        }

        internal inner class EventDateDescComparator : Comparator<Event> {
            override fun compare(event1: Event, event2: Event): Int {
                val time1 = EventScheduler.instance.getEffectiveDate(event1)
                val time2 = EventScheduler.instance.getEffectiveDate(event2)
                // compareValues orders null before non-null values; swapping the arguments
                // reverses the order for descending sort.
                return compareValues(time2, time1)
            }
        }

        internal inner class EventDateAscComparator : Comparator<Event> {
            override fun compare(event1: Event, event2: Event): Int {
                val time1 = EventScheduler.instance.getEffectiveDate(event1)
                val time2 = EventScheduler.instance.getEffectiveDate(event2)
                return compareValues(time1, time2)
            }
        }
    }


    /**
     * A one-item section inserted between day sections. Its row needs no binding, so
     * onBindItemViewHolder does nothing.
     */
    inner class NativeAdSection : Section(SectionParameters.Builder(R.layout.view_native_ad).build()) {
        override fun getContentItemsTotal(): Int {
            return 1
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}

        override fun getItemViewHolder(view: View): com.xwray.groupie.GroupieViewHolder {
            return com.xwray.groupie.GroupieViewHolder(view)
        }
    }

    companion object {

        /**
         * Used both for Portion and as the limit on day changes and events when loadEvents cuts a
         * page.
         */
        private const val defaultPortionSize = 30

        val filter = EventQuery()
    }
}
