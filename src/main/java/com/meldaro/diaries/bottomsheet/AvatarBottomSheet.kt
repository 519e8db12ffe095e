/*
 * Shows a bottom sheet with a three-column grid of avatar names and passes the tapped name to a
 * consumer set through setListener. setupContent takes the names from a ProfileType stored under
 * the "entity" argument, or from a resource array when there is none. AvatarAdapter then puts a
 * camera entry at the front of that list. Tapping a cell dismisses the sheet first and then calls
 * notifySelected, which does nothing if no listener has been set.
 */
package com.meldaro.diaries.bottomsheet

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R as AppR
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.ViewHelper

class AvatarBottomSheet : BaseBottomSheet(), Callback<String> {


    private var listener: Callback.Consumer<String>? = null

    private var viewCache: HashMap<*, *>? = null

    /**
     * Called from AvatarAdapter's click handler, so an avatar is only reported after the sheet has
     * been dismissed.
     */
    private fun notifySelected(avatar: String) {
        listener?.accept(avatar)
    }

    override fun setupContent(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(AppR.id.entity_recycler)
        recyclerView.layoutManager = GridLayoutManager(context, 3)

        // The tutorial hint shows until the stored preference marks it handled, and its text is
        // set only when it is visible.
        view.findViewById<TextView>(AppR.id.bottom_sheet_list_hint).visibility =
            if (AppPreferences.isAvatarHintHandled(context!!)) {
                View.GONE
            } else {
                view.findViewById<TextView>(AppR.id.bottom_sheet_list_hint).text = view.context.getString(R.string.bottom_sheet_ava_tutorial)
                View.VISIBLE
            }

        // profileType stays null when there are no arguments or when the "entity" value is not a
        // ProfileType, and the default avatar array is used instead.
        val profileType = if (arguments != null) arguments!!.getSerializable("entity") as? ProfileType else null
        val avatars = ArrayList<String>()
        if (profileType == null) {
            avatars.addAll(resources.getStringArray(R.array.profile_avatars))
        } else {
            avatars.addAll(profileType.getAvas(context!!))
        }
        // The adapter changes this same list by inserting the camera entry at index 0.
        recyclerView.adapter = AvatarAdapter(avatars, this)
    }

    fun setListener(listener: Callback.Consumer<String>?) {
        this.listener = listener
    }

    override fun clearCache() {
        viewCache?.clear()
    }

    override fun getLayoutId(): Int = R.layout.bottom_sheet_list

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Holds the list it is given and changes it, so positions include the inserted camera entry.
     */
    class AvatarAdapter(private val avatars: ArrayList<String>, private val owner: AvatarBottomSheet) :
        RecyclerView.Adapter<AvatarViewHolder>() {
        override fun onBindViewHolder(holder: AvatarViewHolder, position: Int) {
            val avatar = this.avatars[position]
            // Each name is turned into a drawable id through ViewHelper, using the item's own
            // context.
            holder.imageView.setImageResource(ViewHelper.getDrawableId(holder.itemView.context, avatar))
            holder.itemView.setOnClickListener {
                owner.dismiss()
                owner.notifySelected(avatar)
            }
        }

        override fun getItemCount() = avatars.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AvatarViewHolder {
            return AvatarViewHolder(View.inflate(parent.context, R.layout.item_avatar, null))
        }

        /**
         * Inserting at 0 moves every avatar up one position, so three avatars give an item count
         * of four with the camera at position 0.
         */
        init {
            // The camera entry always comes first
            this.avatars.add(0, "ava_camera.png")
        }
    }

    class AvatarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.item_avatar)
    }
}
