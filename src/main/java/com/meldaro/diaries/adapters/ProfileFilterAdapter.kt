/*
 * Shows profiles as a toggleable filter. A tap adds the profile's id to the EventQuery's profile
 * id set, or removes it if already there. It then redraws that row and runs onSelectionChanged so
 * the owner can react. Selected profiles show a fully opaque avatar; unselected ones are faded to
 * 0.4 alpha.
 */
package com.meldaro.diaries.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.core.events.query.EventQuery
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.recycler.holders.ProfileViewHolder
import de.hdodenhof.circleimageview.CircleImageView

class ProfileFilterAdapter (
    val profileFilter: EventQuery,
    private val profiles: MutableList<Profile>,
    private val onSelectionChanged: Runnable
) : EntityListAdapter<Profile>(profiles), Callback.Consumer<Profile> {

    /**
     * Mutates the query's id set in place, so the EventQuery passed in is shared state with the
     * adapter's creator. The rebind triggered by notifyItemChanged reapplies the avatar alpha.
     */
    override fun accept(profile: Profile) {
        if (profileFilter.profileIds().contains(profile.id)) {
            profileFilter.profileIds().remove(profile.id)
        } else {
            profileFilter.profileIds().add(profile.id)
        }
        val position = profiles.indexOf(profile)
        notifyItemChanged(position)

        onSelectionChanged.run()
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): ProfileViewHolder {
        val itemView = LayoutInflater.from(group.context).inflate(R.layout.item_profile_filter, group, false)
        // Passing this adapter as the holder's consumer is what routes taps to accept. bind is
        // extended to set the alpha from the current filter after the base binding.
        return object : ProfileViewHolder(itemView, this) {
            override fun bind(profile: Profile) {
                super.bind(profile)
                if (profileFilter.profileIds().contains(profile.id)) {
                    (itemView.findViewById<View>(com.meldaro.diaries.R.id.profile_avatar) as CircleImageView).alpha = 1.0f
                } else {
                    (itemView.findViewById<View>(com.meldaro.diaries.R.id.profile_avatar) as CircleImageView).alpha = 0.4f
                }
            }
        }
    }
}
