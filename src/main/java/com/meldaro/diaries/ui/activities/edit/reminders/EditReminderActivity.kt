/*
 * Edits one reminder, or creates a reminder or a dateless task, on one screen. setupViews loads
 * the reminder and its repeat, fills the fields, sends every spinner and text change to
 * showRepeat, and finally records scheduleKey. showDate and showRepeat keep reminder.startDate,
 * the shared repeat and the period titles matching the screen after each change. The start day is
 * held in date and the clock times in times, and startDate() joins the two. save writes either a
 * plain Event for a task without times or the reminder through ReminderSaver, which is asked to
 * re-plan only when the key has changed.
 */
package com.meldaro.diaries.ui.activities.edit.reminders

import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateFormat
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.EventTime
import com.meldaro.diaries.entities.ReminderRepeat
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.enums.ReminderPeriod
import com.meldaro.diaries.entities.enums.ReminderPeriodMonthType
import com.meldaro.diaries.entities.enums.RepeatEnd
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.entities.reminder.ReminderSaver
import com.meldaro.diaries.reminders.schedule.ReminderPeriodFormatter
import com.meldaro.diaries.ui.activities.edit.EditorActivity
import com.meldaro.diaries.ui.activities.edit.reminders.daysofweek.DayOfWeekAdapter
import com.meldaro.diaries.ui.activities.edit.reminders.spinners.MonthTypeSpinnerAdapter
import com.meldaro.diaries.ui.activities.edit.reminders.spinners.ReminderPeriodSpinnerAdapter
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.ViewHelper
import kotlinx.android.synthetic.main.activity_edit_reminder.*
import java.util.Calendar
import java.util.Date

/**
 * Edits the reminder "entity_id", or a new one; with "add_task" it starts without a time, and
 * saved without one it is a task (an event without a date).
 */
class EditReminderActivity : EditorActivity() {
    private var reminder = Reminder()
    /**
     * True only for a new reminder opened with add_task; it lets times be empty and titles the
     * screen as a task.
     */
    private var isTask = false
    private lateinit var repeat: ReminderRepeat
    /**
     * The start day; its hour and minute are only a fallback, because startDate() takes the clock
     * from the earliest entry in times.
     */
    private val date = Calendar.getInstance()
    private val endDate = Calendar.getInstance()
    private val times = ArrayList<Date>()
    /**
     * Must keep the reminder_period spinner's order, because period reads this list by spinner
     * position and periodTitles is filled by the same index.
     */
    private val periods = listOf(ReminderPeriod.Once, ReminderPeriod.EveryDay, ReminderPeriod.EveryWeek,
            ReminderPeriod.EveryMonth, ReminderPeriod.EveryYear, ReminderPeriod.Other)
    /**
     * Backing list of periodAdapter; showRepeat overwrites each entry in place and then notifies
     * the adapter.
     */
    private val periodTitles = MutableList(periods.size) { "" }
    private lateinit var periodAdapter: ArrayAdapter<String>
    private lateinit var days: DayOfWeekAdapter
    // The schedule as loaded; the saver re-plans the events only when it has changed
    private var scheduleKey = ""

    override fun getLayoutId(): Int = R.layout.activity_edit_reminder

    override fun setupViews() {
        super.setupViews()
        val helper = HelperFactory.getHelper()
        val id = intent.getLongExtra("entity_id", -1)
        if (id != -1L) helper[Reminder::class, id]?.let { reminder = it }
        isTask = reminder.isNew && intent.getBooleanExtra("add_task", false)
        supportActionBar!!.setTitle(if (isTask) R.string.fab_create_task else R.string.fab_create_reminder)
        // A new reminder, or one with no stored repeat, gets a fresh ReminderRepeat.
        repeat = (if (reminder.isNew) null else helper.getPeriodRepeatForReminder(reminder.id)) ?: ReminderRepeat()
        repeat.reminder = reminder
        // A new reminder starts at the next full hour: at 14:37 the hour is raised to 15:37 and
        // the minute is cut, giving 15:00. A task starts with no time.
        if (reminder.isNew) {
            DateHelper.clearSecondMillis(date)
            date.add(Calendar.HOUR_OF_DAY, 1)
            date[Calendar.MINUTE] = 0
            if (!isTask) times.add(timeOfDay(date.time))
        } else {
            date.time = reminder.startDate!!
            reminder.eventTimes.mapTo(times) { timeOfDay(it.time!!) }
        }
        reminder_text.setText(reminder.text)
        reminder_comment.setText(reminder.comment)
        reminder_alarm.isChecked = reminder.showAlarm
        setupCategories(reminder_category, reminder.category)
        reminder_add_time.setOnClickListener { pickTime(date.time) { times.add(timeOfDay(it)); showTimes() } }
        reminder_date.setOnClickListener { pickDate(date) { showDate() } }
        reminder_end_date.setOnClickListener { pickDate(endDate) { showDate() } }

        periodAdapter = ArrayAdapter(this, R.layout.spinner_drop_down, periodTitles)
        reminder_period.adapter = periodAdapter
        // A period missing from periods gives -1, which falls back to position 0, Once.
        reminder_period.setSelection(periods.indexOf(reminder.reminderPeriod).coerceAtLeast(0))
        reminder_every.setText(repeat.remindEvery.toString())
        reminder_unit.adapter = ReminderPeriodSpinnerAdapter(this)
        ViewHelper.selectSpinnerItemById(reminder_unit, repeat.reminderPeriod!!.spinnerPosition)
        days = DayOfWeekAdapter(repeat.daysOfWeek ?: "", repeat.isNew)
        reminder_days.adapter = days
        // Toggling a day changes the adapter's items, not a spinner or text field, so this
        // observer is what refreshes the repeat and the titles.
        days.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = showRepeat()
        })
        reminder_end.adapter = ArrayAdapter(this, R.layout.spinner_drop_down, resources.getStringArray(R.array.edit_repeat_end))
        // Relies on the edit_repeat_end array being in RepeatEnd order, since readRepeat and
        // showRepeat map positions to ordinals and back.
        reminder_end.setSelection(repeat.repeatEnd!!.ordinal)
        repeat.endDate?.let { endDate.time = it } ?: endDate.add(Calendar.MONTH, 1)
        reminder_end_count.setText(repeat.endAfterCount.toString())
        val update = object : AdapterView.OnItemSelectedListener, TextWatcher {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = showRepeat()
            override fun onNothingSelected(parent: AdapterView<*>?) {}
            override fun afterTextChanged(s: Editable?) = showRepeat()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
        listOf(reminder_period, reminder_unit, reminder_end).forEach { it.onItemSelectedListener = update }
        reminder_every.addTextChangedListener(update)
        // showDate sets up the month-type adapter and calls showRepeat, so the repeat is filled
        // before the key is taken; the key comes last so it reflects the loaded state.
        showDate()
        showTimes()
        scheduleKey = scheduleKey()
    }

    // Times are kept as times of day (on 1970-01-01), so they compare by the clock
    private fun timeOfDay(date: Date): Date = DateHelper.parseTime(DateHelper.formatTime(date))!!

    /**
     * Joins the day in date with the hour and minute of the earliest time. For example, date 5
     * March 15:00 with times 18:00 and 9:30 gives 5 March 9:30. With no times, date's own clock is
     * kept.
     */
    private fun startDate(): Date {
        val start = date.clone() as Calendar
        times.minOrNull()?.let {
            start[Calendar.HOUR_OF_DAY] = DateHelper.calendarOf(it)[Calendar.HOUR_OF_DAY]
            start[Calendar.MINUTE] = DateHelper.calendarOf(it)[Calendar.MINUTE]
        }
        DateHelper.clearSecondMillis(start)
        return start.time
    }

    private val period: ReminderPeriod get() = periods[reminder_period.selectedItemPosition]

    // The custom fields, read into the repeat
    private fun readRepeat(): ReminderRepeat {
        // Blank, non-numeric or below-one input counts as 1, so both "0" and "" give 1.
        repeat.remindEvery = reminder_every.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1
        repeat.reminderPeriod = reminder_unit.selectedItem as ReminderPeriod
        repeat.daysOfWeek = days.selectedDays
        // When the month-type spinner has no selected item, the day-in-calendar rule is used.
        repeat.weekInMonthType = reminder_month_type.selectedItem as ReminderPeriodMonthType? ?: ReminderPeriodMonthType.DayInCalendar
        repeat.numberOfWeek = date[Calendar.WEEK_OF_MONTH]
        repeat.repeatEnd = RepeatEnd.values()[reminder_end.selectedItemPosition]
        // Pushed to 23:59:59.999 of the chosen day, so the end covers that whole day.
        repeat.endDate = DateHelper.endOfDayOf(endDate.time).time
        repeat.endAfterCount = reminder_end_count.text.toString().toIntOrNull()?.coerceAtLeast(1) ?: 1
        return repeat
    }

    /**
     * A string of the start, the sorted times, the period and, only for Other, the custom fields,
     * so custom fields edited under another period leave it unchanged. Calling it also runs
     * readRepeat, which writes the fields into repeat.
     */
    private fun scheduleKey(): String = listOf(startDate(), times.sorted(), period,
            if (period == ReminderPeriod.Other) readRepeat().run {
                listOf(remindEvery, reminderPeriod, daysOfWeek, weekInMonthType, repeatEnd, endDate, endAfterCount)
            } else null).toString()

    private fun showTimes() {
        reminder_times.removeAllViews()
        for (time in times.sorted()) {
            val view = layoutInflater.inflate(R.layout.spinner_drop_down, reminder_times, false) as TextView
            view.text = DateFormat.getTimeFormat(this).format(time)
            // A reminder keeps at least one time; a new task may drop them all
            val onDelete = if (times.size > 1 || isTask) fun() { times.remove(time); showTimes() } else null
            // An edited time replaces the first equal entry; with duplicate times only the first
            // copy changes, and remove likewise drops just one.
            view.setOnClickListener { pickTime(time, onDelete) { times[times.indexOf(time)] = timeOfDay(it); showTimes() } }
            reminder_times.addView(view)
        }
        reminder_schedule.visibility = if (times.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun showDate() {
        reminder_date.text = DateHelper.formatDateWithYear(this, date.time)
        reminder_end_date.text = DateHelper.formatDateWithYear(this, endDate.time)
        // The month rules offered depend on where the start day falls in its month
        val day = date[Calendar.DAY_OF_MONTH]
        val last = date.getActualMaximum(Calendar.DAY_OF_MONTH)
        // In a 31-day month, day 31 is the last day, days 25 to 30 fall in the end week, days 1 to
        // 7 in the first week, and days 8 to 24 in between. Since last - 7 is at least 21, the
        // first-week and end-week cases never overlap.
        val types = when {
            day == last -> ReminderPeriodMonthType.lastDayOfMonth()
            day > last - 7 -> ReminderPeriodMonthType.endWeekOfMonth()
            day <= 7 -> ReminderPeriodMonthType.firstWeekOfMonth()
            else -> ReminderPeriodMonthType.betweenWeekOfMonth()
        }
        // Read before the adapter is replaced, so a changed date keeps the chosen rule; on the
        // first call nothing is selected yet and the repeat's stored rule is used.
        val type = (reminder_month_type.selectedItem ?: repeat.weekInMonthType) as ReminderPeriodMonthType
        reminder_month_type.adapter = MonthTypeSpinnerAdapter(this, types, date)
        reminder_month_type.setSelection(ReminderPeriodMonthType.spinnerPositionOf(type, types).coerceAtLeast(0))
        showRepeat()
    }

    // Shows the custom fields the period needs, and the period titles for the current values
    private fun showRepeat() {
        val unit = reminder_unit.selectedItem as ReminderPeriod
        reminder_custom.visibility = if (period == ReminderPeriod.Other) View.VISIBLE else View.GONE
        reminder_days.visibility = if (unit == ReminderPeriod.EveryWeek) View.VISIBLE else View.GONE
        reminder_month_type.visibility = if (unit == ReminderPeriod.EveryMonth) View.VISIBLE else View.GONE
        val end = reminder_end.selectedItemPosition
        reminder_end_date.visibility = if (end == RepeatEnd.Date.ordinal) View.VISIBLE else View.GONE
        reminder_end_count.visibility = if (end == RepeatEnd.AfterEventCount.ordinal) View.VISIBLE else View.GONE
        // Keeps the reminder's start and the repeat matching the fields on every change, even when
        // period is not Other.
        reminder.startDate = startDate()
        readRepeat()
        periods.forEachIndexed { i, it -> periodTitles[i] = ReminderPeriodFormatter.getPeriodTitle(this, it, repeat, date.time, true) }
        periodAdapter.notifyDataSetChanged()
    }

    override fun save() {
        val text = required(reminder_text) ?: return
        val helper = HelperFactory.getHelper()
        val profile = reminder.profile ?: currentProfile()
        val comment = reminder_comment.text.toString()
        // A task left without times is saved only as an Event with no date, and no reminder row is
        // written.
        if (isTask && times.isEmpty()) {
            helper.create(Event(selectedCategory, null, profile, EventStatus.WithoutDate, text, null,
                    position = helper.nextTaskPosition, comment = comment), Event::class)
            return done()
        }
        reminder.text = text
        reminder.comment = comment
        reminder.profile = profile
        reminder.category = selectedCategory
        reminder.reminderPeriod = period
        reminder.reminderRepeat = if (period == ReminderPeriod.Other) readRepeat() else null
        // Stored first, so the reminder row refers to it
        reminder.reminderRepeat?.let { helper.createOrUpdate(it, ReminderRepeat::class) }
        // Events are re-planned for a new reminder or when the key differs from the one taken at
        // load; the times go in as EventTime rows.
        ReminderSaver.save(this, reminder, reminder_alarm.isChecked, startDate(),
                reminder.isNew || scheduleKey() != scheduleKey, null, times.map { EventTime(time = it) })
        done()
    }
}
