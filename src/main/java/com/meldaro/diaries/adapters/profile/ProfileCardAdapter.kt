/*
 * Supplies profile cards to an edit activity; each holder it creates is a TutorialProfilePresenter
 * built from the profile-with-type card layout and given that activity and this adapter. It also
 * keeps a current profile item, starting as a new TutorialProfileItem, and an image view, both
 * exposed through setters and getters for other code to use.
 */
package com.meldaro.diaries.adapters.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.meldaro.diaries.adapters.EntityListAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.activities.edit.BaseProfileEditActivity
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialProfileItem

class ProfileCardAdapter(private val editActivity: BaseProfileEditActivity)
    : EntityListAdapter<TutorialProfileItem>(ArrayList()) {

    /**
     * Null until setImageView is called, so getImageView may return null.
     */
    private var imageView: ImageView? = null
    private var profile: TutorialProfileItem? = null

    init {
        setProfile(TutorialProfileItem())
    }

    fun setImageView(imageView: ImageView) {
        this.imageView = imageView
    }

    fun setProfile(profile: TutorialProfileItem) {
        this.profile = profile
    }

    fun getProfile(): TutorialProfileItem? = profile

    fun getImageView(): ImageView? = imageView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TutorialProfilePresenter {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_profile_with_type_card, parent, false)
        return TutorialProfilePresenter(editActivity, this, v, false)
    }
}
