/*
 * Shows photos from file paths in a RecyclerView. Each file is decoded again whenever its row is
 * bound, and the scale type is chosen from the bitmap's shape. Taps are passed to the optional
 * listener together with the row's current adapter position.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R.id
import com.meldaro.diaries.bills.R

class PhotoViewAdapter(context: Context, private val photoPaths: ArrayList<String>) :
    RecyclerView.Adapter<PhotoViewAdapter.PhotoViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
     private var listener : PhotoViewListener? = null

    fun setListener(listener: PhotoViewListener)
    {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = inflater.inflate(R.layout.item_photo_view, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        // A path that no longer decodes (a deleted or unreadable file) gives null, shown as an empty cell.
        val bitmap = BitmapFactory.decodeFile(photoPaths[position])
        holder.imageView.setImageBitmap(bitmap)
        // The background colour fills the bars around a fitted image and the whole cell when there
        // is no bitmap.
        holder.imageView.setBackgroundColor(
            ContextCompat.getColor(
                holder.itemView.context,
                R.color.background
            )
        )
        // A 400×300 landscape bitmap is cropped to fill the cell. A portrait or square bitmap, or
        // a null one, is fitted whole inside the cell.
        holder.imageView.scaleType = if (bitmap != null && bitmap.width > bitmap.height) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    override fun getItemCount(): Int {
        return photoPaths.size
    }

    interface PhotoViewListener
    {
        fun onItemClick(view: View,  position: Int)
    }

    inner class PhotoViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        var imageView: ImageView = itemView.findViewById(id.iv_note_info_photo)

        init {

            itemView.setOnClickListener {
              // With no listener set, the tap is ignored.
              listener?.onItemClick(it, adapterPosition)
            }

        }
    }
}
