/*
 * Binds one note's title, text and photo strip from the note kept in the arguments. The edit
 * button starts EditNoteActivity for a result. A RESULT_OK reply replaces the field and the
 * argument, binds again and informs NoteActivity. A tapped photo passes its position along with
 * the note.
 */
package com.meldaro.diaries.fragments.notes.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.meldaro.diaries.adapters.PhotoViewAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.activities.notes.NoteActivity
import com.meldaro.diaries.ui.activities.notes.NotePhotoActivity
import kotlinx.android.synthetic.main.fragment_note.*

/**
 * One page of NoteActivity: the note "com.meldaro.diaries.note" with its photos; a photo opens
 * NotePhotoActivity there, and an edit's result goes back to NoteActivity.updateNote.
 */
class NoteFragment : Fragment(), PhotoViewAdapter.PhotoViewListener {
    private lateinit var note: Note

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_note, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The NOTE argument is required, since the cast throws when it is missing. The lateinit
        // field is set here, before bind reads it.
        note = requireArguments().getSerializable(NOTE) as Note
        note_page_edit.setOnClickListener {
            startActivityForResult(Intent(context, EditNoteActivity::class.java).putExtra("entity", note), REQUEST_EDIT)
        }
        bind()
    }

    private fun bind() {
        note_page_title.text = note.title
        note_page_text.text = note.text
        // Paths keep the order photoFiles returns them in, so a click position maps to the same
        // photo. With no photos, the strip is hidden below.
        val paths = EditNoteActivity.photoFiles(requireContext(), note).mapTo(ArrayList()) { it.path }
        note_page_photos.adapter = PhotoViewAdapter(requireContext(), paths).also { it.setListener(this) }
        note_page_photos.visibility = if (paths.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onItemClick(view: View, position: Int) {
        startActivity(Intent(context, NotePhotoActivity::class.java)
                .putExtra(NOTE, note)
                .putExtra("com.meldaro.diaries.note_photo_position", position))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_EDIT && resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the editor must return an intent, because the !! throws when data is
            // null.
            note = data!!.getSerializableExtra("entity") as Note
            // A page made again later shows the edited note too
            requireArguments().putSerializable(NOTE, note)
            bind()
            (activity as NoteActivity).updateNote(note)
        }
    }

    companion object {
        private const val NOTE = "com.meldaro.diaries.note"
        private const val REQUEST_EDIT = 107
    }
}
