/*
 * Receives the Note that has been selected, through one callback.
 */
package com.meldaro.diaries.callbacks.entry

import com.meldaro.diaries.entities.Note

interface NoteListener {

    fun onNoteSelected(note: Note)
}
