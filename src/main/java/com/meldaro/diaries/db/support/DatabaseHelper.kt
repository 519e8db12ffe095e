/*
 * Runs every query through ORMLite DAOs keyed by Long ids. One helper, select, builds them. The
 * Where extensions ofProfile, within and withStatus each return how many clauses they added, so
 * select can and that many together. onCreate makes the tables and seeds three categories and a
 * first profile. Deleting a profile or a reminder removes the rows that depend on it before the
 * row itself, and widgets write their settings into their content before they are saved.
 */
package com.meldaro.diaries.db.support

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.QueryBuilder
import com.j256.ormlite.stmt.Where
import com.j256.ormlite.support.ConnectionSource
import com.j256.ormlite.table.TableUtils
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.core.events.query.EventQuery
import com.meldaro.diaries.db.data.Portion
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes.WidgetNotes
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetPeriod
import com.meldaro.diaries.util.ReminderComparator
import java.util.Date
import kotlin.reflect.KClass

/**
 * The app's database, diaries.db. A profile id of -1 means every profile. In category id lists,
 * an empty list means every category and -2 means "no category".
 */
class DatabaseHelper(private val context: Context) :
        OrmLiteSqliteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase, cs: ConnectionSource) {
        for (cls in listOf(Category::class, Profile::class, Reminder::class, ReminderRepeat::class,
                EventTime::class, Widget::class, Event::class, Note::class)) {
            TableUtils.createTable(cs, cls.java)
        }
        // The default reminders of the tutorial refer to these categories by id.
        listOf(2L to "Housing and utilities", 13L to "Mobile phone", 29L to "Other").forEachIndexed { i, (id, name) ->
            db.execSQL("INSERT INTO category (id, name, position) VALUES (?, ?, ?)", arrayOf<Any>(id, name, i))
        }
        // A fresh install starts with one profile, the current one (id 1) until the tutorial replaces it.
        db.execSQL("INSERT INTO profile (name, position) VALUES (?, 0)", arrayOf<Any>(context.getString(R.string.default_profile_name)))
    }

    override fun onUpgrade(db: SQLiteDatabase, cs: ConnectionSource, oldVersion: Int, newVersion: Int) {}

    /**
     * Every table is reached through a DAO with Long ids.
     */
    private fun <T : Any> dao(cls: KClass<T>): Dao<T, Long> = getDao(cls.java)

    /**
     * Rows of cls matching the clauses that conditions adds; it returns how many it added, and
     * they are and-ed. order sets the sort order.
     */
    private fun <T : Any> select(cls: KClass<T>, limit: Long = -1, offset: Long = -1,
                                 order: QueryBuilder<T, Long>.() -> Unit = {},
                                 conditions: Where<T, Long>.() -> Int): QueryBuilder<T, Long> {
        val qb = dao(cls).queryBuilder()
        qb.order()
        if (limit >= 0) qb.limit(limit)
        if (offset >= 0) qb.offset(offset)
        val where = qb.where()
        // conditions must return exactly the number of top-level clauses it left on the where. A
        // wrong count joins the wrong clauses.
        val count = where.conditions()
        // With no clauses the where is dropped, so the query has no WHERE. With two or more,
        // and(count) joins the last count clauses. For example, status plus profile gives 2, so
        // and(2).
        if (count == 0) qb.setWhere(null) else if (count > 1) where.and(count)
        return qb
    }

    private fun <T> Where<T, Long>.ofProfile(profileId: Long): Int {
        // -1 adds nothing, so every profile matches.
        if (profileId == -1L) return 0
        eq("profile_id", profileId)
        return 1
    }

    /**
     * column in ids, where -2 stands for no value (stored as null or -1). Adds one clause, or none
     * for a list without ids.
     */
    private fun <T> Where<T, Long>.within(column: String, ids: List<Long>): Int {
        // Negative ids other than -2, such as -1, are dropped here.
        val known = ids.filter { it >= 0 }
        var count = 0
        if (known.isNotEmpty()) {
            `in`(column, known)
            count++
        }
        // -2 adds two clauses, null and -1, since both mean no value.
        if (ids.contains(-2L)) {
            isNull(column)
            eq(column, -1L)
            count += 2
        }
        // For example, [5, 7, -2] gives in(5, 7), isNull and eq(-1). That is a count of 3, which
        // or(3) folds into one clause. An empty list, or [-1], adds nothing and matches every row.
        if (count > 1) or(count)
        // This reports one clause because the ors were already folded together.
        return if (count == 0) 0 else 1
    }

    private fun <T> Where<T, Long>.withStatus(vararg statuses: EventStatus): Int {
        // Any number of statuses makes one clause.
        `in`("status", statuses.toList())
        return 1
    }

    /**
     * Deletes every row whose column equals value, without loading the rows.
     */
    private fun <T : Any> deleteWhere(cls: KClass<T>, column: String, value: Any) {
        val builder = dao(cls).deleteBuilder()
        builder.where().eq(column, value)
        builder.delete()
    }

    // generic

    fun <T : Any> create(entity: T, cls: KClass<T>) {
        dao(cls).create(entity)
    }

    fun <T : Any> create(entities: List<T>, cls: KClass<T>) {
        dao(cls).create(entities)
    }

    fun <T : Any> createOrUpdate(entity: T, cls: KClass<T>) {
        dao(cls).createOrUpdate(entity)
    }

    fun <T : Any> update(entity: T, cls: KClass<T>) {
        dao(cls).update(entity)
    }

    fun <T : Any> delete(entity: T, cls: KClass<T>) {
        dao(cls).delete(entity)
    }

    fun <T : Any> deleteAll(cls: KClass<T>) {
        // Empties the table through TableUtils rather than deleting row by row.
        TableUtils.clearTable(connectionSource, cls.java)
    }

    operator fun <T : Any> get(cls: KClass<T>, id: Long): T? = dao(cls).queryForId(id)

    fun <T : Any> getAll(cls: KClass<T>): List<T> = dao(cls).queryForAll()

    fun <T : Any> sizeOf(cls: KClass<T>): Long = dao(cls).countOf()

    fun <T : Any> exists(id: Long, cls: KClass<T>): Boolean = dao(cls).idExists(id)

    // profiles, ordered by position

    val profiles: List<Profile>
        get() = dao(Profile::class).queryBuilder().orderBy("position", true).orderBy("id", true).query()

    val profilesCount: Long
        get() = sizeOf(Profile::class)

    val firstProfile: Profile?
        get() = dao(Profile::class).queryBuilder().orderBy("position", true).orderBy("id", true).queryForFirst()

    /**
     * Removes the profile with its reminders, events and notes.
     */
    fun deleteProfile(profile: Profile) {
        // Reminders go through deleteReminder so that their times and repeats go too. Events and
        // notes still tied to the profile are removed next, and the profile row goes last.
        select(Reminder::class) { ofProfile(profile.id) }.query().forEach { deleteReminder(it) }
        deleteWhere(Event::class, "profile_id", profile.id)
        deleteWhere(Note::class, "profile_id", profile.id)
        dao(Profile::class).delete(profile)
    }

    /**
     * Active reminders of the profile.
     */
    fun getActiveRemindersCountForProfile(profileId: Long): Long =
            select(Reminder::class) { eq("status", ReminderStatus.Active); 1 + ofProfile(profileId) }.countOf()

    /**
     * Events of the profile that are neither completed nor deleted.
     */
    fun getActiveEventsCountForProfile(profileId: Long): Long =
            select(Event::class) {
                // The four statuses make one clause, and the profile adds one more unless it is
                // -1.
                withStatus(EventStatus.Scheduled, EventStatus.Deferred, EventStatus.Missed, EventStatus.WithoutDate) + ofProfile(profileId)
            }.countOf()

    // reminders

    /**
     * With a query, only its profiles and categories.
     */
    fun getActiveReminders(profileId: Long = -1, query: EventQuery? = null): List<Reminder> =
            select(Reminder::class) {
                eq("status", ReminderStatus.Active)
                // The count starts at 1 for the status clause. With a query, its profile and
                // category lists each add one clause only when they hold usable ids.
                1 + ofProfile(profileId) + (if (query == null) 0 else within("profile_id", query.profileIds) + within("category_id", query.categories))
            }.query()

    /**
     * Filtered by the stored current profile, then sorted in memory by ReminderComparator rather
     * than in SQL.
     */
    fun getSortedRemindersForCurrentProfile(): List<Reminder> =
            select(Reminder::class) { ofProfile(AppPreferences.getCurrentProfileId(context)) }.query().sortedWith(ReminderComparator)

    fun getActiveRemindersCount(categoryId: Long): Long =
            select(Reminder::class) {
                eq("status", ReminderStatus.Active)
                // -1 counts every category. Any other id, including -2 for no category, goes
                // through within.
                1 + (if (categoryId == -1L) 0 else within("category_id", listOf(categoryId)))
            }.countOf()

    fun finishReminder(reminder: Reminder) {
        // Status and date are set on the passed object before saving, so the caller's instance
        // shows the change.
        reminder.status = ReminderStatus.Completed
        reminder.completeDate = Date()
        update(reminder, Reminder::class)
    }

    /**
     * Removes the reminder with its times, repeat and events.
     */
    fun deleteReminder(reminder: Reminder) {
        // The dependent rows go first and the reminder row last.
        deleteEventTimes(reminder)
        deleteEventsForReminder(reminder)
        deleteWhere(ReminderRepeat::class, "reminder_id", reminder.id)
        dao(Reminder::class).delete(reminder)
    }

    /**
     * Only the first match is returned.
     */
    fun getPeriodRepeatForReminder(reminderId: Long): ReminderRepeat? =
            select(ReminderRepeat::class) { eq("reminder_id", reminderId); 1 }.queryForFirst()

    fun markCompletedReminders() {
        // Each active reminder runs its own completion check.
        getActiveReminders().forEach { it.checkIsCompleted() }
    }

    fun deleteEventTimes(reminder: Reminder) = deleteWhere(EventTime::class, "reminder_id", reminder.id)

    fun deleteEventsForReminder(reminder: Reminder) = deleteWhere(Event::class, "reminder_id", reminder.id)

    /**
     * The reminder's stored events that matter from [from] on: those whose original slot, schedule
     * or completion is not before it, and every deferred one. Ordered by original slot.
     */
    fun getEventsForReminder(reminderId: Long, from: Date): List<Event> =
            select(Event::class, order = { orderBy("original_time", true) }) {
                eq("reminder_id", reminderId)
                // These four clauses are or-ed into one by or(4). An event matches when any of the
                // three dates is on or after from, or when it is deferred.
                ge("original_time", from)
                ge("schedule", from)
                ge("completed", from)
                eq("status", EventStatus.Deferred)
                or(4)
                // Two clauses remain, the reminder id and the or-group, and select ands them.
                2
            }.query()

    /**
     * The latest original slot among the reminder's stored events.
     */
    fun dateFromLastEventForReminder(reminderId: Long): Date? =
            select(Event::class, order = { orderBy("original_time", false) }) {
                // Sorted newest first with nulls excluded, so queryForFirst gives the latest
                // original slot, or null when there are no events.
                eq("reminder_id", reminderId)
                isNotNull("original_time")
                2
            }.queryForFirst()?.originalTime

    fun deferredEventsForReminder(reminderId: Long): Long =
            select(Event::class) { eq("reminder_id", reminderId); 1 + withStatus(EventStatus.Deferred) }.countOf()

    // events

    fun updateEvent(event: Event) = createOrUpdate(event, Event::class)

    /**
     * Saves the event and sets the next alarm again.
     */
    fun updateEvent(context: Context, event: Event) {
        updateEvent(event)
        ReminderScheduler().schedule(context)
    }

    /**
     * Tasks: events without a schedule, open ones first, then by position.
     */
    fun getEventsWithoutDate(profileId: Long, limit: Long = -1, categoryIds: List<Long> = emptyList()): List<Event> =
            select(Event::class, limit, order = { orderByRaw("completed IS NOT NULL"); orderBy("position", true) }) {
                // Tasks are rows without a schedule, and completed ones stay in the list. The raw
                // order on completed IS NOT NULL is 0 for open tasks and 1 for done ones, so open
                // tasks sort first.
                isNull("schedule")
                1 + withStatus(EventStatus.WithoutDate, EventStatus.Completed) + ofProfile(profileId) + within("category_id", categoryIds)
            }.query()

    /**
     * Latest first.
     */
    fun getMissedEvents(profileId: Long, limit: Long, categoryIds: List<Long>): List<Event> =
            select(Event::class, limit, order = { orderBy("schedule", false) }) {
                // With profile -1 and no category ids, only the status clause remains.
                withStatus(EventStatus.Missed) + ofProfile(profileId) + within("category_id", categoryIds)
            }.query()

    /**
     * Latest first.
     */
    fun getCompletedEventsForProfile(profileId: Long, limit: Long, categoryIds: List<Long>): List<Event> =
            select(Event::class, limit, order = { orderBy("completed", false) }) {
                withStatus(EventStatus.Completed) + ofProfile(profileId) + within("category_id", categoryIds)
            }.query()

    private fun upcomingEvents(query: EventQuery, reminder: Where<Event, Long>.() -> Unit): List<Event> =
            select(Event::class, order = { orderBy("schedule", true) }) {
                reminder()
                isNotNull("schedule")
                // The 2 covers reminder() and isNotNull, and each date bound that is set adds one
                // more.
                var count = 2 + withStatus(EventStatus.Scheduled, EventStatus.Deferred)
                if (query.startDate != null) ge("schedule", query.startDate).also { count++ }
                if (query.endDate != null) le("schedule", query.endDate).also { count++ }
                count + within("profile_id", query.profileIds) + within("category_id", query.categories)
            }.query()

    /**
     * Scheduled and deferred events that belong to no reminder.
     */
    fun getUpcomingEventsWithoutReminder(query: EventQuery): List<Event> = upcomingEvents(query) { isNull("reminder_id") }

    /**
     * Scheduled and deferred events left from finished reminders.
     */
    fun getUpcomingEventsWithCompletedReminder(query: EventQuery): List<Event> = upcomingEvents(query) {
        // A subquery of the ids of completed reminders, so the events are matched without loading
        // the reminders.
        `in`("reminder_id", dao(Reminder::class).queryBuilder().selectColumns("id").apply {
            where().eq("status", ReminderStatus.Completed)
        })
    }

    fun sizeOfEvents(): Long = sizeOf(Event::class)

    val numberOfCompletedTasks: Long
        get() = select(Event::class) { isNull("schedule"); 1 + withStatus(EventStatus.Completed) }.countOf()

    /**
     * One after the last task position, 0 without tasks.
     */
    val nextTaskPosition: Int
        get() = select(Event::class, order = { orderBy("position", false) }) { isNull("schedule"); 1 }
                .queryForFirst()?.getPosition()?.plus(1) ?: 0

    fun getNumberOfCompletedEvents(): Long = select(Event::class) { withStatus(EventStatus.Completed) }.countOf()

    /**
     * Counts completions on or after date.
     */
    fun getNumberOfCompletedEventsSince(date: Date): Long =
            select(Event::class) { ge("completed", date); 1 + withStatus(EventStatus.Completed) }.countOf()

    // notes, newest first

    fun getAllNotesForProfile(profileId: Long): List<Note> =
            select(Note::class, order = { orderBy("id", false) }) { ofProfile(profileId) }.query()

    fun getNotesWithLimit(limit: Long, profileId: Long, categoryIds: List<Long>): List<Note> =
            select(Note::class, limit, order = { orderBy("id", false) }) {
                ofProfile(profileId) + within("category_id", categoryIds)
            }.query()

    /**
     * The offset is currentPage × itemsOnPage. Page 2 at 20 per page skips 40 rows and reads 20.
     */
    fun getNotesWithPortion(portion: Portion, profileId: Long): List<Note> =
            select(Note::class, portion.itemsOnPage.toLong(), portion.currentPage * portion.itemsOnPage,
                    order = { orderBy("id", false) }) { ofProfile(profileId) }.query()

    /**
     * Starter notes for the first profile.
     */
    fun generateDefaultNotes() {
        // This is null when there is no profile, and the notes are then created without one.
        val profile = firstProfile
        create(listOf(
                Note("Welcome", "Notes keep anything you want at hand. Tap a note to read it, or add a new one with the + button.", profile = profile),
                Note("Shopping list", "Bread\nMilk\nApples", profile = profile)
        ), Note::class)
    }

    // categories, ordered by position

    val categories: List<Category>
        get() = dao(Category::class).queryBuilder().orderBy("position", true).orderBy("id", true).query()

    // widgets

    fun saveWidget(widget: Widget) {
        // The widget writes its settings into its stored content before the row is saved.
        widget.parseContentToDB()
        createOrUpdate(widget, Widget::class)
    }

    fun deleteWidget(widget: Widget) = delete(widget, Widget::class)

    /**
     * Upcoming events for a week, tasks and notes, unless the dashboard has widgets already.
     */
    fun createDefaultWidgetsToDashboard() {
        // Runs only on an empty widget table, so calling it again adds nothing.
        if (sizeOf(Widget::class) > 0) return
        saveWidget(EventsWidgetData().apply {
            setEventsType(EventsGroup.Upcoming)
            setDataListPeriod(WidgetPeriod.Week)
        })
        saveWidget(EventsWidgetData().apply { setEventsType(EventsGroup.Tasks) })
        saveWidget(WidgetNotes())
    }

    /**
     * Writes the write-ahead log into the database file, so a copy of diaries.db is complete.
     */
    fun checkpoint() {
        writableDatabase.rawQuery("PRAGMA wal_checkpoint(FULL)", null).use { it.moveToFirst() }
    }

    companion object {
        /**
         * The same name the constructor opens.
         */
        const val DATABASE_NAME = "diaries.db"
        private const val DATABASE_VERSION = 1
    }
}
