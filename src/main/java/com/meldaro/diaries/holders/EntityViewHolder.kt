/*
 * Fills a note row with the note's title and text, and passes a tap anywhere on the row to the
 * listener with that note.
 */
package com.meldaro.diaries.holders

import android.view.View
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.NoteListener
import com.meldaro.diaries.entities.Note

/**
 * A note row (item_note, item_note_compact). The compact row may leave out note_text.
 */
open class EntityViewHolder(view: View, private val listener: NoteListener) : EntityBinder<Note>(view) {

    override fun bind(item: Note) {
        itemView.findViewById<TextView>(R.id.note_title).text = item.title
        // The nullable lookup lets the compact layout, which may lack note_text, bind without
        // failing.
        itemView.findViewById<TextView?>(R.id.note_text)?.text = item.text
        itemView.setOnClickListener { listener.onNoteSelected(item) }
    }
}
