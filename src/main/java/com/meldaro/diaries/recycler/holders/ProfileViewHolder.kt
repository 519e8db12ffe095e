package com.meldaro.diaries.recycler.holders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.holders.EntityBinder
import com.squareup.picasso.Picasso
import java.io.File

/**
 * A profile row: name (profile_name) and avatar (profile_avatar, the stored file or the default),
 * each only where the layout has it. A tap goes to the click listener.
 */
open class ProfileViewHolder(view: View, private val clickListener: Callback.Consumer<Profile>? = null)
    : EntityBinder<Profile>(view) {

    fun dragHandle(): View? = itemView.findViewById(R.id.profile_drag)

    override fun bind(item: Profile) {
        itemView.findViewById<TextView?>(R.id.profile_name)?.text = item.name
        itemView.findViewById<ImageView?>(R.id.profile_avatar)?.let {
            if (item.avatar.isNullOrEmpty()) it.setImageResource(R.drawable.default_ava)
            else Picasso.get().load(File(it.context.filesDir, item.avatar!!)).noFade().error(R.drawable.default_ava).into(it)
        }
        itemView.setOnClickListener { clickListener?.accept(item) }
    }
}
