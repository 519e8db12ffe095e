/*
 * Abstract adapter that draws each profile with a layout chosen by the subclass and fills it
 * through ProfileViewHolder. getView and getDropDownView share one binding path, and the closed
 * view also loses its padding. Item ids are the profile ids, not the positions.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.recycler.holders.ProfileViewHolder

abstract class ProfileArrayAdapter (
    context: android.content.Context,
    private val profiles: List<Profile>
) : ArrayAdapter<Profile>(context, android.R.layout.simple_list_item_1, profiles) {

    /**
     * Both overrides inflate this layout, so the simple_list_item_1 passed to the superclass is
     * never inflated here.
     */
    abstract val layoutResId: Int

    /**
     * Inflates only when no recycled view is given, so a convertView must come from the same
     * layoutResId; bind then overwrites whatever profile it showed before.
     */
    private fun bindView(i: Int, view: View?): View {
        var v = view
        if (v == null) {
            v = View.inflate(context, layoutResId, null)
        }

        val profile = profiles[i]
        ProfileViewHolder(v!!).bind(profile)
        return v
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return bindView(position, convertView)
    }

    override fun getItemId(position: Int): Long {
        return profiles[position].id
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = bindView(position, convertView)
        view.setPadding(0, 0, 0, 0)
        return view
    }
}
