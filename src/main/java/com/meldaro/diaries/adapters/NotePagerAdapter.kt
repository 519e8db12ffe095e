/*
 * Pages through notes, creating a new NoteFragment for each position with that note in its
 * arguments. FragmentStatePagerAdapter saves and destroys the fragments that leave the window.
 */
package com.meldaro.diaries.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.fragments.notes.details.NoteFragment
import com.meldaro.diaries.util.AppHelper

class NotePagerAdapter(fm: FragmentManager, private val notes: List<Note>) :
    FragmentStatePagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        val fragment = NoteFragment()
        fragment.arguments = AppHelper.createArgsBundle("com.meldaro.diaries.note", notes[position])
        return fragment
    }

    override fun getCount(): Int {
        return notes.size
    }
}
