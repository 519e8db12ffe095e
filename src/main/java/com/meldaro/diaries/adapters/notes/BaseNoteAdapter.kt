/*
 * Base for note list adapters that acts as their NoteListener: selecting a note opens NoteActivity
 * with the note id and the current profile id as extras, started through the host activity for a
 * result under request code 112 so that activity can react when the note screen closes.
 */
package com.meldaro.diaries.adapters.notes

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.meldaro.diaries.adapters.EntityListAdapter
import com.meldaro.diaries.callbacks.entry.NoteListener
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.notes.NoteActivity

abstract class BaseNoteAdapter(private val context: Context, private val activity: Activity) : EntityListAdapter<Note>(ArrayList()), NoteListener {

    override fun onNoteSelected(note: Note) {
        val intent = Intent(context, NoteActivity::class.java)
        intent.putExtra("com.meldaro.diaries.note_id", note.id)
        intent.putExtra("com.meldaro.diaries.profile_id", AppPreferences.getCurrentProfileId(context, false))
        activity.startActivityForResult(
                intent,
                112
        )
    }
}
