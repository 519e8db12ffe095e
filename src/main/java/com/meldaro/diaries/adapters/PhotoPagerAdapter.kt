/*
 * Shows one zoomable image per file path in a ViewPager, decoding the file each time a page is
 * instantiated. The inflated page view itself is the key object returned to the pager. That is why
 * isViewFromObject compares by equality and destroyItem removes that same view.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.ortiz.touchview.TouchImageView
import com.meldaro.diaries.R.id
import com.meldaro.diaries.bills.R
import java.io.File

class PhotoPagerAdapter(private val context: Context, private val photoPaths: List<String>) :
    PagerAdapter() {

    override fun isViewFromObject(view: View, anyObject: Any): Boolean {
        return view == anyObject
    }

    override fun getCount(): Int {
        return photoPaths.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.layout_note_photo, container, false) as ViewGroup
        val imageView = view.findViewById<TouchImageView>(id.touch_image)
        // decodeFile yields null for a file it cannot read or decode, which leaves the page empty.
        val bitmap = BitmapFactory.decodeFile(File(photoPaths[position]).path)
        imageView.setImageBitmap(bitmap)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: View, position: Int, anyObject: Any) {
        (container as ViewPager).removeView(anyObject as View)
    }
}
