/*
 * Full-screen photo viewer for one note passed in the intent. It collects up to four photo file
 * paths under the app data directory in notes/<note id>/, keeping slot order, and hands them to
 * PhotoPagerAdapter. It then opens the pager at the position from the intent and links the page
 * indicator to it.
 */
package com.meldaro.diaries.ui.activities.notes

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.meldaro.diaries.adapters.PhotoPagerAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Note
import kotlinx.android.synthetic.main.activity_note_photo.*
import java.io.File
import java.util.ArrayList

class NotePhotoActivity : AppCompatActivity() {
    private lateinit var entity: Note
    private var initialPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_photo)

        entity = intent.getSerializableExtra("com.meldaro.diaries.note") as Note

        initialPosition =
            intent.getIntExtra("com.meldaro.diaries.note_photo_position", 0)
        // Pager indices count only the photos that are present. A slot is added only when its
        // field is set and photo<n>.jpg exists, so if photo1 is missing, photo2 sits at index 0.
        val paths: MutableList<String> = ArrayList()
        paths.clear()
        val dirName =
            applicationInfo.dataDir.toString() + File.separator + "notes" + File.separator + entity.id.toString() + File.separator
        // Refill
        if (entity.photoFirst != null) {
            val file = File(dirName + "photo1.jpg")
            if (file.exists()) {
                paths.add(file.path)
            }
        }
        if (entity.photoSecond != null) {
            val file = File(dirName + "photo2.jpg")
            if (file.exists()) {
                paths.add(file.path)
            }
        }
        if (entity.photoThird != null) {
            val file = File(dirName + "photo3.jpg")
            if (file.exists()) {
                paths.add(file.path)
            }
        }
        if (entity.photoFourth != null) {
            val file = File(dirName + "photo4.jpg")
            if (file.exists()) {
                paths.add(file.path)
            }
        }
        iv_note_photo_back_action.setOnClickListener(View.OnClickListener {
            finish()
        })
        note_photo_view_pager!!.adapter = PhotoPagerAdapter(this, paths)
        note_photo_view_pager!!.setCurrentItem(
            initialPosition,
            false
        )
        indicator!!.setViewPager(note_photo_view_pager)
        // With zero or one photo there is nothing to page between, so the indicator is hidden.
        indicator!!.visibility = if (paths.size <= 1) View.GONE else View.VISIBLE
    }
}
