/*
 * Loads the note's stored photos as bitmaps into photos, which PhotoPickerAdapter shows with an
 * add slot after them. A pick appends a decoded, reoriented image, and a cancel removes one. Save
 * first stores the note to get its id, then rewrites photo1.jpg to photo4.jpg in list order. It
 * deletes the unused slot files, records the file names and updates the note again.
 */
package com.meldaro.diaries.ui.activities.edit

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import com.meldaro.diaries.adapters.PhotoPickerAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.library.utils.ExifUtil
import kotlinx.android.synthetic.main.activity_edit_note.*
import java.io.File
import java.io.FileOutputStream

/**
 * Edits the note "entity", or a new one, and returns the saved note as "entity". Up to four
 * photos, picked with ACTION_GET_CONTENT, are stored as <dataDir>/notes/<id>/photo1.jpg … photo4.jpg.
 */
class EditNoteActivity : EditorActivity(), PhotoPickerAdapter.PhotoPickerListener {
    private var note = Note()
    /**
     * Held in memory until save, so slot order is list order.
     */
    private val photos = ArrayList<Bitmap>()
    private lateinit var adapter: PhotoPickerAdapter

    override fun getLayoutId(): Int = R.layout.activity_edit_note

    override fun setupViews() {
        super.setupViews()
        (intent.getSerializableExtra("entity") as Note?)?.let { note = it }
        supportActionBar!!.setTitle(R.string.fab_create_note)
        note_edit_title.setText(note.title)
        note_edit_text.setText(note.text)
        setupCategories(note_edit_category, note.category)
        // Existing photos are read back in so that save can write them out again in their new
        // order.
        photoFiles(this, note).mapTo(photos) { BitmapFactory.decodeFile(it.path) }
        adapter = PhotoPickerAdapter(this, photos)
        adapter.setClickListener(this)
        adapter.setCancelListener(this)
        note_edit_photos.adapter = adapter
    }

    // The add slot sits after the photos
    override fun onItemClick(view: View, position: Int) {
        if (position == photos.size) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PHOTO)
        }
    }

    override fun onCancelClick(view: View, position: Int) {
        // An out-of-range position, such as the add slot, removes nothing but still refreshes the
        // adapter.
        if (position in photos.indices) photos.removeAt(position)
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other requests, a cancelled pick and a result without a uri.
        if (requestCode != REQUEST_PHOTO || resultCode != RESULT_OK || uri == null) return
        // If the stream cannot be opened or decoded, nothing is added.
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
        photos.add(ExifUtil.getCorrectlyOrientedImage(this, bitmap, uri))
        adapter.notifyDataSetChanged()
    }

    override fun save() {
        note.title = required(note_edit_title) ?: return
        note.text = note_edit_text.text.toString()
        note.category = selectedCategory
        if (note.profile == null) note.profile = currentProfile()
        val helper = HelperFactory.getHelper()
        helper.createOrUpdate(note, Note::class)
        // The id names the folder, so the photos are written after the first save
        val dir = photoDir(this, note).apply { mkdirs() }
        // With two photos, photo1 and photo2 are written and photo3 and photo4 are deleted, giving
        // names [photo1.jpg, photo2.jpg, null, null]. Photos past the fourth are not written.
        val names = (1..4).map { i ->
            val file = File(dir, "photo$i.jpg")
            if (i <= photos.size) {
                // JPEG at quality 90; a file left from an earlier save is overwritten.
                FileOutputStream(file).use { photos[i - 1].compress(Bitmap.CompressFormat.JPEG, 90, it) }
                file.name
            } else {
                file.delete()
                null
            }
        }
        note.photoFirst = names[0]
        note.photoSecond = names[1]
        note.photoThird = names[2]
        note.photoFourth = names[3]
        // This second write stores the file names on the row created above.
        helper.update(note, Note::class)
        done(Intent().putExtra("entity", note))
    }

    companion object {
        private const val REQUEST_PHOTO = 105

        /**
         * The folder is dataDir/notes/<id>, so it depends on the note's id already being set.
         */
        fun photoDir(context: Context, note: Note) =
                File(context.applicationInfo.dataDir + File.separator + "notes" + File.separator + note.id)

        // The set photos whose files exist, in slot order (as NotePhotoActivity pages them)
        fun photoFiles(context: Context, note: Note): List<File> =
                listOf(note.photoFirst, note.photoSecond, note.photoThird, note.photoFourth).mapIndexedNotNull { i, name ->
                    File(photoDir(context, note), "photo${i + 1}.jpg").takeIf { name != null && it.exists() }
                }
    }
}
