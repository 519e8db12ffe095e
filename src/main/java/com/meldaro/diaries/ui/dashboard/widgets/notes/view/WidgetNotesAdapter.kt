/*
 * Holds its own list of the notes shown in a dashboard widget and draws each one with the common
 * note item layout. setNotes replaces the whole list and redraws every row.
 */
package com.meldaro.diaries.ui.dashboard.widgets.notes.view

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.meldaro.diaries.adapters.holders.NoteCommonViewHolder
import com.meldaro.diaries.adapters.notes.BaseNoteAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.holders.EntityBinder

class WidgetNotesAdapter(context: Context, activity: Activity) : BaseNoteAdapter(context, activity) {

    private val notesInWidget = ArrayList<Note>()

    override fun onBindViewHolder(holder: EntityBinder<in Note>, position: Int) {
        holder.bind(notesInWidget[position])
    }

    /**
     * Copies the given items into the adapter's own list. An empty list clears the widget.
     */
    fun setNotes(notes: List<Note>) {
        this.notesInWidget.clear()
        this.notesInWidget.addAll(notes)
        notifyDataSetChanged()
    }

    override fun getItemCount() = notesInWidget.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoteCommonViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_note_common, parent, false)
        // The adapter is passed to each holder it creates.
        return NoteCommonViewHolder(v, this)
    }

}
