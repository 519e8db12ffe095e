/*
 * Builds the notes dashboard widget. getDataLoader returns an AsyncTask that reads up to `count`
 * notes for the current profile, filtered by `categories`, off the main thread, then passes them
 * to the listener. getWidgetTitle adds the selected category's name to the title. A notes widget
 * never offers a period setting.
 */
package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes

import android.content.Context
import android.os.AsyncTask
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.list.base.DataListWidget
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback.ListChangeListener

class WidgetNotes(content: String? = null) : DataListWidget<Note>(content, WidgetType.Notes) {

    override val isPeriodAllowed: Boolean
        get() = false

    override fun getDataLoader(context: Context, listener: ListChangeListener<Note>): AsyncTask<Void, List<Note>, List<Note>> {
        return object : AsyncTask<Void, List<Note>, List<Note>>() {
            /**
             * count, categories and the profile id are read when the task runs, not when it is
             * created.
             */
            override fun doInBackground(vararg params: Void): List<Note> {
                return HelperFactory.helper.getNotesWithLimit(count, AppPreferences.getCurrentProfileId(context), categories)
            }

            override fun onPostExecute(notes: List<Note>?) {
                listener.onItemsChanged(notes!!)
            }
        }
    }

    override fun getWidgetTitle(context: Context, shortFormat: Boolean): String {
        // -1L means no category filter. If the id has no matching Category, the name stays null
        // and the plain title is used.
        val filterName = this.category.takeIf { it != -1L }?.let {
            HelperFactory.helper[Category::class, it]?.name
        }

        var notesTitle = context.getString(R.string.widget_title_notes)

        // Short format always drops the filter. Full format gives "<title>: <category name>".
        if (filterName != null && !shortFormat) {
            notesTitle = String.format("%s: %s", notesTitle, filterName)
        }

        return notesTitle
    }

}
