/*
 * Pages through all notes of one profile, loaded from the database helper, starting at the note
 * whose id came in the intent. The toolbar title follows the page in view, and currentPosition
 * tracks it; updateNote relies on that to replace the shown note in notesList. Leaving by back or
 * home returns the current page index to the caller as note_position with RESULT_OK.
 */
package com.meldaro.diaries.ui.activities.notes

import android.app.Activity
import android.content.Intent
import com.meldaro.diaries.adapters.NotePagerAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.components.other.PageChangeListener
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.ui.activities.BaseActivity
import kotlinx.android.synthetic.main.activity_notes_view.*

class NoteActivity : BaseActivity() {
    private var profileId: Long = 0
    private lateinit var notesList: MutableList<Note>
    // Index of the note opened first; 0 when no note_id was sent or no loaded note has that id.
    private var initialPosition = 0
    // Updated only from onPageSelected, so it names the page that updateNote will replace.
    private var currentPosition = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_notes_view
    }

    override fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Get profile_id from intent.
        profileId =
            intent.getLongExtra("com.meldaro.diaries.profile_id", -1)

        // Get notes from db.
        notesList = HelperFactory.getHelper().getAllNotesForProfile(this.profileId).toMutableList()

        val noteId =
            intent.getLongExtra("com.meldaro.diaries.note_id", -1)
        if (noteId != -1L) {
            val index = notesList.indexOfFirst { it.id == noteId }
            initialPosition = if (index != -1) index else 0
        } else {
            initialPosition = 0
        }
        currentPosition = initialPosition

        // Initialize view pager.
        activity_note_view_pager!!.adapter =
            NotePagerAdapter(this.supportFragmentManager, notesList)
        activity_note_view_pager!!.setCurrentItem(
            initialPosition,
            false
        )
        // The listener is added after setCurrentItem, so the first title has to be set here by
        // hand.
        supportActionBar!!.title = notesList[initialPosition].title
        activity_note_view_pager!!.addOnPageChangeListener(object : PageChangeListener() {
            override fun onPageSelected(position: Int) {
                supportActionBar!!.title = notesList[position].title
                currentPosition = position
            }
        })
    }

    override fun onHomePressed() {
        onBackPressed()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra(
            "com.meldaro.diaries.note_position",
            activity_note_view_pager!!.currentItem
        )

        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    fun updateNote(note: Note) {
        notesList.removeAt(currentPosition)
        // Removing and then inserting at the same index keeps the list size and order, so the
        // pager's positions still point at the same notes.
        notesList.add(currentPosition, note)
        supportActionBar!!.title = notesList[currentPosition].title
    }

    companion object
}
