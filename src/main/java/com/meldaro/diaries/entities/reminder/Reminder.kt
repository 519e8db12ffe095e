/*
 * Maps a reminder to a row of the ORMLite table "reminders", with foreign category, profile and
 * repeat rows, and expands it into Event objects on demand. events hands Once reminders to
 * SingleEventsSource and every other period to RepeatedEventsSource, then by default keeps only
 * events inside an inclusive [from, to] window; missedEvents and upcomingEvents are preset calls
 * to it. Event times are held twice: eventTimesInDB is the collection ORMLite fills, and
 * eventTimesList is a working copy that eventTimes fills from it when empty and that
 * updateEventTimes writes back. checkIsCompleted and updateEventTimes act through the helper from
 * HelperFactory.
 */
package com.meldaro.diaries.entities.reminder

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.field.ForeignCollectionField
import com.j256.ormlite.table.DatabaseTable
import com.meldaro.diaries.core.events.sources.single.SingleEventsSource
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Entity
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.reminder.events.RepeatedEventsSource
import com.meldaro.diaries.util.DateHelper
import java.util.Calendar
import java.util.Date

/**
 * equals and hashCode are overridden below and combine the same constructor properties, so two
 * reminders that are equal always give the same hash.
 */
@DatabaseTable(tableName = "reminders")
data class Reminder(
        @DatabaseField(columnName = "category_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var category: Category? = null,

        @DatabaseField(columnName = "profile_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var profile: Profile? = null,

        @DatabaseField
        var text: String? = null,

        @DatabaseField(columnName = "start_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var startDate: Date? = null,

        @DatabaseField(columnName = "complete_date", dataType = DataType.DATE_STRING, format = "yyyy-MM-dd HH:mm:ss")
        var completeDate: Date? = null,

        @DatabaseField(columnName = "is_alarm")
        var isAlarm: Boolean = true,

        @DatabaseField(columnName = "show_alarm")
        var showAlarm: Boolean = true,

        @DatabaseField(columnName = "status", dataType = DataType.ENUM_STRING, defaultValue = "Active")
        var status: ReminderStatus = ReminderStatus.Active,

        @DatabaseField(columnName = "reminder_period", dataType = DataType.ENUM_STRING, defaultValue = "Once")
        var reminderPeriod: ReminderPeriod = ReminderPeriod.Once,

        @DatabaseField(columnName = "reminder_repeat_id", defaultValue = "-1", foreign = true, foreignAutoRefresh = true)
        var reminderRepeat: ReminderRepeat? = null,

        @DatabaseField(columnName = "multiply_times", dataType = DataType.BOOLEAN)
        var multiplyTimes: Boolean = false,

        @ForeignCollectionField
        private var eventTimesInDB: Collection<EventTime> = arrayListOf(),

        @DatabaseField
        var comment: String? = null,

        private var eventTimesList: ArrayList<EventTime> = arrayListOf(),
        var virtualEventsCount: Int = 0,

        var isCopy: Boolean = false
) : Entity() {

    // Holds the Calendar field that periodDateParameter works out, with -1 meaning it has not been
    // worked out yet; once set it stays fixed even if reminderPeriod or reminderRepeat change
    // later.
    private var dateParameter = -1;

    // Used by missedEvents when the database has no last event date; it needs a non-null
    // startDate, otherwise the !! throws.
    private fun defaultMissedEventsStartDate(): Date {
        val from = Calendar.getInstance()
        from.time = startDate!!

        DateHelper.instance.startOfDay(from)

        return from.time
    }

    // Copies the stored times only while the working list is empty, so clearing the list brings
    // the stored times back on the next read, and an empty stored collection is copied again on
    // every read.
    private fun validateEventTimesList() {
        if (eventTimesList.isEmpty()) {
            eventTimesList.addAll(eventTimesInDB)
        }
    }

    val eventTimes: ArrayList<EventTime> get() {
        validateEventTimesList()

        return eventTimesList
    }

    // Does not load stored times first, so after adding to an empty list, eventTimes returns
    // only the added times.
    fun addEventTime(eventTime: EventTime, clearExists: Boolean = false) {
        if (clearExists) eventTimesList.clear()
        eventTimesList.add(eventTime)
    }

    fun addEventTimes(eventTimes: List<EventTime>) {
        eventTimesList.clear()
        eventTimesList.addAll(eventTimes)
    }

    // Only Once and Other periods can be finished here; other repeating periods are left
    // unchanged.
    fun checkIsCompleted() {
        if (reminderPeriod == ReminderPeriod.Once) {
            val scheduleDate = Calendar.getInstance()
            scheduleDate.time = startDate!!

            val now = Calendar.getInstance()
            // Moving both calendars to the end of their day compares days and not times, so a
            // reminder set for 09:00 today is finished only from tomorrow onward.
            DateHelper.instance.endOfDay(now)
            DateHelper.instance.endOfDay(scheduleDate)

            if (now.after(scheduleDate)) {
                HelperFactory.helper.finishReminder(this)
            }
        } else if (reminderPeriod == ReminderPeriod.Other) {
            // Reads the repeat from the database by id rather than using the reminderRepeat field.
            val repeat = HelperFactory.helper.getPeriodRepeatForReminder(id)
            repeat?.let {
                val repeatEnd = it.repeatEnd

                if (repeatEnd == RepeatEnd.Date) {
                    val now = Calendar.getInstance()
                    if (now.time.after(it.endDate) && status != ReminderStatus.Completed) {
                        HelperFactory.helper.finishReminder(this)
                    }
                } else if (repeatEnd == RepeatEnd.AfterEventCount) {
                    // For example, with endAfterCount 5 the reminder finishes once eventsCounter
                    // reaches 5.
                    if (it.endAfterCount <= it.eventsCounter && status != ReminderStatus.Completed) {
                        HelperFactory.helper.finishReminder(this)
                    }
                }
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else other is Reminder
                && category == other.category
                && profile == other.profile
                && text == other.text
                && startDate == other.startDate
                && completeDate == other.completeDate
                && isAlarm == other.isAlarm
                && showAlarm == other.showAlarm
                && status == other.status
                && reminderPeriod == other.reminderPeriod
                && reminderRepeat == other.reminderRepeat
                && multiplyTimes == other.multiplyTimes
                && eventTimesInDB == other.eventTimesInDB
                && comment == other.comment
                && eventTimesList == other.eventTimesList
                && virtualEventsCount == other.virtualEventsCount
                && isCopy == other.isCopy
    }

    fun events(from: Date?,
               to: Date?,
               limit: Int = -1,
               upcoming: Boolean = false,
               deferred: Boolean = false,
               history: Boolean = false,
               missed: Boolean = false,
               beforeStart: Boolean = false,
               afterStart: Boolean = false,
               toOffset: Int = 0,
               filterWithDate: Boolean = true
    ): List<Event> {
        // Both sources receive this reminder and the same flags; only the repeated source gets
        // toOffset and a flag telling it whether the period is Other.
        var events = when (reminderPeriod) {
            ReminderPeriod.Once -> SingleEventsSource.getEvents(this,
                    from,
                    to,
                    limit,
                    upcoming,
                    history,
                    deferred,
                    missed,
                    beforeStart,
                    afterStart)
            else -> {
                // An Other reminder needs its repeat rules, so a missing repeat is loaded and kept
                // in the field, where later calls and periodDateParameter also use it.
                if (reminderPeriod == ReminderPeriod.Other && reminderRepeat == null)
                    reminderRepeat = HelperFactory.helper.getPeriodRepeatForReminder(id)

                RepeatedEventsSource.getEvents(this,
                        from,
                        to,
                        limit,
                        reminderPeriod == ReminderPeriod.Other,
                        upcoming,
                        history,
                        deferred,
                        missed,
                        beforeStart,
                        afterStart,
                        toOffset)
            }
        }

        if (filterWithDate) {
            val resultList = arrayListOf<Event>()
            events.forEach {
                // Both bounds are inclusive: with from at 10:00, an event scheduled at exactly
                // 10:00 is kept. A null bound means that side is open, and when a bound is set the
                // event's schedule must be non-null.
                if ((from == null || it.schedule == from || it.schedule!!.after(from))
                        && (to == null || it.schedule == to || it.schedule!!.before(to))) {
                    resultList.add(it)
                }
            }

            events = resultList
        }

        return events
    }

    // Joins the category name and the text with " | ": "Work" and "Call" give "Work | Call", no
    // category gives "Call", and empty text gives "Work".
    fun getTitle(): String {
        val sb = StringBuilder()

        category?.let {
            sb.append(it.name)
        }

        text?.let {
            if (!it.isEmpty()) {
                if (!sb.isBlank()) {
                    sb.append(" | ")
                }

                sb.append(it)
            }
        }

        return sb.toString()
    }

    override fun hashCode(): Int {
        var result = category?.hashCode() ?: 0
        result = 31 * result + (profile?.hashCode() ?: 0)
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (startDate?.hashCode() ?: 0)
        result = 31 * result + (completeDate?.hashCode() ?: 0)
        result = 31 * result + (if (isAlarm) 1 else 0)
        result = 31 * result + (if (showAlarm) 1 else 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + reminderPeriod.hashCode()
        result = 31 * result + (reminderRepeat?.hashCode() ?: 0)
        result = 31 * result + (if (multiplyTimes) 1 else 0)
        result = 31 * result + eventTimesInDB.hashCode()
        result = 31 * result + (comment?.hashCode() ?: 0)
        result = 31 * result + eventTimesList.hashCode()
        result = 31 * result + virtualEventsCount
        result = 31 * result + (if (isCopy) 1 else 0)
        return result
    }

    fun isCompleted() = status == ReminderStatus.Completed

    // The default argument runs a database query on each call without an argument; when it returns
    // null the window starts at the start of startDate's day, and it always ends at the current
    // time.
    fun missedEvents(from: Date? = HelperFactory.helper.dateFromLastEventForReminder(id)): List<Event> {
        val missedEventsFromDate = from ?: defaultMissedEventsStartDate()
        val to = Calendar.getInstance()

        return events(missedEventsFromDate, to.time, missed = true)
    }

    // Calendar field that is stepped between repeated events
    fun periodDateParameter() = if (dateParameter != -1) dateParameter else {
        // The repeat's own period, when a repeat is attached, decides the step. EveryWeek steps
        // WEEK_OF_MONTH, and any period not listed, such as Once or Other without a repeat, steps
        // YEAR.
        val period = if (reminderRepeat == null) reminderPeriod else reminderRepeat!!.reminderPeriod
        dateParameter = when (period) {
            ReminderPeriod.EveryDay,
            ReminderPeriod.EveryWeekday,
            ReminderPeriod.EveryWeekend -> Calendar.DAY_OF_MONTH
            ReminderPeriod.EveryWeek -> Calendar.WEEK_OF_MONTH
            ReminderPeriod.EveryMonth -> Calendar.MONTH
            else -> Calendar.YEAR
        }
        dateParameter
    }

    fun upcomingEvents(limit: Int, toOffset: Int): List<Event> {
        val from = Calendar.getInstance()
        // The positional true values set upcoming and deferred. Date filtering is turned off, so
        // whatever the source returns from now on, up to limit, is passed through unchanged.
        return events(from.time, null, limit, true, true, toOffset = toOffset, filterWithDate = false)
    }

    fun updateEventTimes() {
        // A copy skips deleting stored times, so only a reminder that is not a copy replaces its
        // earlier rows.
        if (!isCopy) {
            HelperFactory.helper.deleteEventTimes(this)
        }

        // Writes the working list as it stands and does not first fill it from the stored
        // collection.
        for (eventTime in eventTimesList) {
            // Resetting the id to -1 and pointing each time at this reminder makes createOrUpdate
            // store it as a new row owned by this reminder, not overwrite the row it came from.
            eventTime.id = -1
            eventTime.reminder = this
            HelperFactory.helper.createOrUpdate(eventTime, EventTime::class)
        }
    }
}
