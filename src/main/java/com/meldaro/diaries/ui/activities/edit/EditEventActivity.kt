/*
 * Fills the form from the entity extra and keeps the picked date and time in one Calendar. On save
 * it writes the fields back, stores the event through updateEvent and returns RESULT_OK. hasDate
 * tracks whether the event has a schedule: a date or time pick sets it, and only then is schedule
 * written.
 */
package com.meldaro.diaries.ui.activities.edit

import android.text.format.DateFormat
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.ViewHelper
import kotlinx.android.synthetic.main.activity_edit_event.*
import java.util.Calendar

/**
 * Edits the event "entity" (a task keeps no date until one is picked), or a new event at now.
 */
class EditEventActivity : EditorActivity() {
    private var event = Event()
    private val date = Calendar.getInstance()
    private var hasDate = true

    override val canDelete: Boolean get() = !event.isNew

    override fun getLayoutId(): Int = R.layout.activity_edit_event

    override fun setupViews() {
        super.setupViews()
        (intent.getSerializableExtra("entity") as Event?)?.let { event = it }
        supportActionBar!!.setTitle(R.string.main_add_event)
        DateHelper.clearSecondMillis(date)
        // A new event keeps the current time. An existing event without a schedule sets hasDate to
        // false, so it shows no date.
        if (!event.isNew) event.schedule?.let { date.time = it } ?: run { hasDate = false }
        event_edit_text.setText(event.text)
        event_edit_comment.setText(event.comment)
        event_edit_completed.isChecked = event.isEventCompleted
        setupCategories(event_edit_category, event.category)
        // Picking a date also gives a dateless task a date, keeping the calendar's current time of
        // day.
        event_edit_date.setOnClickListener { pickDate(date) { hasDate = true; showDate() } }
        event_edit_time.setOnClickListener { pickTime(date.time) { date.time = it; hasDate = true; showDate() } }
        showDate()
    }

    private fun showDate() {
        event_edit_date.text = if (hasDate) DateHelper.formatDateWithYear(this, date.time) else getString(R.string.edit_no_date)
        event_edit_time.text = if (hasDate) DateFormat.getTimeFormat(this).format(date.time) else ""
    }

    override fun save() {
        event.text = required(event_edit_text) ?: return
        event.comment = event_edit_comment.text.toString()
        event.category = selectedCategory
        if (event.profile == null) event.profile = currentProfile()
        // If no date was ever set or picked, schedule is left untouched.
        if (hasDate) event.schedule = date.time
        // Unchecking (or a new open event) sets the status from the date; a completed event keeps
        // its completion time
        if (!event_edit_completed.isChecked || !event.isEventCompleted) event.isEventCompleted = event_edit_completed.isChecked
        HelperFactory.getHelper().updateEvent(this, event)
        done()
    }

    /**
     * Deletion goes through ViewHelper.deleteEvent and then closes with RESULT_OK, like save.
     */
    override fun delete() {
        ViewHelper.deleteEvent(this, event)
        done()
    }
}
