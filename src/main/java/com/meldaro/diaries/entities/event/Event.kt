package com.meldaro.diaries.entities.event

import com.j256.ormlite.field.DataType
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Entity
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.reminder.Reminder
import java.util.Calendar
import java.util.Date

/**
 * One occurrence of a reminder, or a task when schedule is null. Occurrences are generated from
 * the reminder and stored only once they change; originalTime is the slot an occurrence was
 * generated for, so a stored one replaces the generated one. Dates are stored to the millisecond.
 */
@DatabaseTable(tableName = "events")
class Event(
        @DatabaseField(columnName = "category_id", foreign = true, foreignAutoRefresh = true)
        var category: Category? = null,
        @DatabaseField(columnName = "reminder_id", foreign = true, foreignAutoRefresh = true)
        var reminder: Reminder? = null,
        @DatabaseField(columnName = "profile_id", foreign = true, foreignAutoRefresh = true)
        var profile: Profile? = null,
        @DatabaseField(dataType = DataType.ENUM_STRING)
        var status: EventStatus = EventStatus.Scheduled,
        @DatabaseField
        var text: String? = null,
        @DatabaseField(dataType = DataType.DATE_LONG)
        var schedule: Date? = null,
        @set:JvmName("assignCompleted")
        @DatabaseField(dataType = DataType.DATE_LONG)
        var completed: Date? = null,
        @DatabaseField(columnName = "creation_date", dataType = DataType.DATE_LONG)
        var creationDate: Date? = Date(),
        @DatabaseField(columnName = "original_time", dataType = DataType.DATE_LONG)
        var originalTime: Date? = null,
        @DatabaseField
        private var modified: Boolean = false,
        @DatabaseField
        private var position: Int = 0,
        @DatabaseField
        var comment: String? = null,
        isEventCompleted: Boolean = false
) : Entity() {

    init {
        if (isEventCompleted) status = EventStatus.Completed
    }

    /**
     * Setting it completes the event now. Clearing it makes a task WithoutDate again, and a dated
     * event Scheduled, or Missed when its time has passed.
     */
    var isEventCompleted: Boolean
        get() = status == EventStatus.Completed
        set(value) {
            if (value) {
                setCompleted(Date())
            } else {
                completed = null
                status = when {
                    schedule == null -> EventStatus.WithoutDate
                    schedule!!.before(Date()) -> EventStatus.Missed
                    else -> EventStatus.Scheduled
                }
            }
        }

    /**
     * "category | text", as Reminder.getTitle builds it; a missing or empty part is left out.
     */
    val title: String
        get() = listOfNotNull(category?.name, text?.takeIf { it.isNotEmpty() }).joinToString(" | ")

    fun getPosition(): Int = position

    fun setPosition(position: Int) {
        this.position = position
    }

    fun setModified(modified: Boolean) {
        this.modified = modified
    }

    fun setCompleted(date: Date) {
        completed = date
        status = EventStatus.Completed
    }

    /**
     * Moves the event to date. originalTime keeps the slot it was generated for.
     */
    fun defer(date: Date) {
        schedule = date
        status = EventStatus.Deferred
        modified = true
    }

    fun deferByMinutes(minutes: Int) {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.MINUTE, minutes)
        defer(calendar.time)
    }

    fun saveAsMissed() {
        status = EventStatus.Missed
        HelperFactory.helper.updateEvent(this)
    }
}
