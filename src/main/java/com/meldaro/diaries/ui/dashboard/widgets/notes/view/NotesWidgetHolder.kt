/*
 * Shows a notes widget inside a dashboard card. bindWidget sets up the list with a fresh
 * WidgetNotesAdapter, then starts the widget's loader with this holder as its listener. The loaded
 * notes come back through onItemsChanged, which fills the adapter and hides the progress. The
 * configurator dialog is also given this holder as its update listener.
 */
package com.meldaro.diaries.ui.dashboard.widgets.notes.view

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.meldaro.diaries.R.id
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.list.base.WidgetViewHolder
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback.ListChangeListener
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes.WidgetNotes
import com.meldaro.diaries.ui.dashboard.widgets.notes2.NoteListConfigurator
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

class NotesWidgetHolder(itemView: View, mainActivity: MainActivity)
    : WidgetViewHolder(itemView, mainActivity), ListChangeListener<Note> {

    /**
     * The first action switches the main screen to the notes section. The second action opens
     * EditNoteActivity to add a note.
     */
    override val firstActionListener: View.OnClickListener
        get() = View.OnClickListener { activity.selectNotesNav() }

    override val firstActionText: String?
        get() = itemView.context.getString(R.string.widget_button_show_more)

    override val secondActionListener: View.OnClickListener?
        get() = View.OnClickListener { v -> activity.startActivityWithTransition(v, EditNoteActivity::class.java, 106, false) }

    override val secondActionText: String?
        get() = itemView.context.getString(R.string.navigation_add)

    override val emptyImageRes: Int
        get() = R.drawable.empty_list_notes

    override val emptyTextRes: Int
        get() = R.string.notes_list_empty

    override fun hasSupportLine() = true

    override fun hasFirstSupportAction() = true

    override fun hasSecondSupportAction() = true

    override val configMenuListener: View.OnClickListener
        get() = View.OnClickListener {
            val noteListConfigurator = NoteListConfigurator()
            // Assumes the bound widget is a WidgetNotes. The dialog edits that same widget object.
            noteListConfigurator.widgetList = widget as WidgetNotes
            noteListConfigurator.setUpdateListener(this@NotesWidgetHolder)
            noteListConfigurator.show(activity.supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
        }

    override fun bindWidget(widget: Widget) {
        super.bindWidget(widget)

        // A new adapter is made on each bind, so notes from a previously bound widget are not
        // shown while the new ones load.
        itemView.findViewById<RecyclerViewEmptySupport>(id.list_in_widget).layoutManager = LinearLayoutManager(itemView.context)
        itemView.findViewById<RecyclerViewEmptySupport>(id.list_in_widget).adapter = WidgetNotesAdapter(itemView.context, activity)
        itemView.findViewById<RecyclerViewEmptySupport>(id.list_in_widget).visibility = View.VISIBLE

        // Loading must come after the adapter is set, because onItemsChanged casts the list's
        // adapter to WidgetNotesAdapter.
        loadNotes(widget as WidgetNotes)
    }

    /**
     * Called from the loader's onPostExecute, so it runs on the main thread.
     */
    override fun onItemsChanged(items: List<Note>) {
        (itemView.findViewById<RecyclerViewEmptySupport>(id.list_in_widget).adapter as WidgetNotesAdapter).setNotes(items)
        hideProgress()
    }

    private fun loadNotes(widget: WidgetNotes) {
        // The task is handed to the base holder's load, not executed here.
        load(widget.getDataLoader(itemView.context, this))
    }

}
