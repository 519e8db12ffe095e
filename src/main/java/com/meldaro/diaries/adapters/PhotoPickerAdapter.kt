/*
 * Shows picked photo bitmaps followed by one add slot, and reports taps through two listeners that
 * are set after construction. Rows below photos.size show a bitmap with a cancel icon, and the row
 * at photos.size shows the add background and placeholder icon. The adapter itself never modifies
 * photos.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R.id
import com.meldaro.diaries.bills.R

class PhotoPickerAdapter(context: Context, private val photos: ArrayList<Bitmap>) :
    RecyclerView.Adapter<PhotoPickerAdapter.PhotoPickerViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    private var clickListener: PhotoPickerListener? = null
    private var cancelListener: PhotoPickerListener? = null

    fun setClickListener(clickListener: PhotoPickerListener?) {
        this.clickListener = clickListener
    }

    fun setCancelListener(cancelListener: PhotoPickerListener?) {
        this.cancelListener = cancelListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoPickerViewHolder {
        val view = inflater.inflate(R.layout.item_photo_picker, parent, false)
        return PhotoPickerViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoPickerViewHolder, position: Int) {
        // True exactly for the positions of existing photos, that is, position < photos.size.
        if (photos.isEmpty().not() && position + 1 <= photos.size) {
            holder.bitmapView.setImageBitmap(photos[position])
            holder.photoView.visibility = View.GONE
            holder.cancelView.visibility = View.VISIBLE
            // A recycled holder may have been the add slot, so its background is cleared here.
            holder.layout.background = null
        } else if (position == photos.size) {
            holder.layout.background = ContextCompat.getDrawable(
                holder.itemView.context,
                R.drawable.photo_picker_background
            )
            holder.itemView.visibility = View.VISIBLE
            // Drops any bitmap left over from when this holder showed a photo.
            holder.bitmapView.setImageBitmap(null)
            holder.photoView.visibility = View.VISIBLE
            holder.cancelView.visibility = View.GONE
        } else {
            holder.itemView.visibility = View.GONE
        }
    }

    // The picked photos plus one slot for adding a new photo, four slots at most
    override fun getItemCount(): Int {
        // Two photos give three rows with the add slot last, and three photos give four. Five
        // photos also give four rows, showing only the first four photos and no add slot.
        return if (photos.size != 0) {
            if (photos.size < 3) 1 + photos.size else 4
        } else 1
    }

    /**
     * onItemClick fires for a tap anywhere on a row, including the add slot; onCancelClick fires
     * only from the cancel icon.
     */
    interface PhotoPickerListener {
        fun onItemClick(view: View, position: Int)
        fun onCancelClick(view: View, position: Int)
    }

    inner class PhotoPickerViewHolder internal constructor(view: View) : RecyclerView.ViewHolder(view) {
        var photoView: ImageView = itemView.findViewById(id.ic_photo_picker_photo)
        var cancelView: ImageView = itemView.findViewById(id.iv_photo_picker_cancel)
        var bitmapView: ImageView = itemView.findViewById(id.iv_photo_bitmap)
        var layout: FrameLayout = itemView.findViewById(id.fl_photo_picker)

        init {

            // adapterPosition is read at click time, so it reflects the holder's current row after
            // any moves.
            itemView.setOnClickListener { clickListener?.onItemClick(it, adapterPosition) }

            cancelView.setOnClickListener { cancelListener?.onCancelClick(it, adapterPosition) }
        }
    }
}
