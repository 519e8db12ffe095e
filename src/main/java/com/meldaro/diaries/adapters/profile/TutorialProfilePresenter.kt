/*
 * Binds one profile card to the TutorialProfileItem it is given. The item is held in a field: the
 * name watcher, the chip clicks and the avatar click all write through it into the item and the
 * profile it wraps. bind swaps that field carefully so that refilling the name field does not
 * write into the previous item.
 */
package com.meldaro.diaries.adapters.profile

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.holders.EntityBinder
import com.meldaro.diaries.ui.activities.edit.BaseProfileEditActivity
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialProfileItem

/**
 * Binds a profile card (a tutorial card, or the editor's form) to a TutorialProfileItem: the name
 * and the type chips write into the item, and into the profile it wraps; the avatar opens the
 * picker. An item without a type gets the first one. The default-reminders option shows only for
 * a new profile.
 */
class TutorialProfilePresenter(private val editActivity: BaseProfileEditActivity,
                               private val adapter: ProfileCardAdapter?,
                               view: View,
                               isNew: Boolean) : EntityBinder<TutorialProfileItem>(view) {

    /**
     * The six chips map by index onto ProfileType.values(), and any chip past the last type is
     * hidden in init.
     */
    private val chipIds = intArrayOf(R.id.profile_type_1, R.id.profile_type_2, R.id.profile_type_3,
            R.id.profile_type_4, R.id.profile_type_5, R.id.profile_type_6)
    private val nameView = view.findViewById<EditText>(R.id.tutorial_profile_name)
    private val avatarView = view.findViewById<ImageView>(R.id.profile_avatar)
    /**
     * This is null while bind is swapping items, so the watcher and the chip clicks write nowhere
     * during the swap.
     */
    private var item: TutorialProfileItem? = null

    init {
        // The option sits in the activity's layout, not in the card, so it is looked up there and
        // may be absent.
        editActivity.findViewById<View>(R.id.create_default_reminders)?.visibility = if (isNew) View.VISIBLE else View.GONE
        nameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                item?.name = s.toString()
            }
        })
        // The adapter gets the avatar view and the profile before the picker opens, so that a
        // picked image lands on this card. The picker receives the clicked view and the current
        // type.
        view.findViewById<View>(R.id.tutorial_target_profile).setOnClickListener {
            adapter?.setImageView(avatarView)
            item?.let { adapter?.setProfile(it) }
            editActivity.showAvatarPicker(it, item?.type)
        }
        chipIds.forEachIndexed { i, id ->
            val chip = view.findViewById<View>(id)
            val type = ProfileType.values().getOrNull(i)
            if (type == null) {
                chip.visibility = View.GONE
            } else {
                chip.findViewById<TextView>(R.id.profile_name).setText(type.titleRes)
                chip.setOnClickListener { selectType(type) }
            }
        }
    }

    override fun bind(item: TutorialProfileItem) {
        // This is cleared first because setText fires afterTextChanged, which would otherwise
        // write the new name into the previous item.
        this.item = null
        nameView.setText(item.name)
        this.item = item
        if (item.photo != null) avatarView.setImageBitmap(item.photo) else avatarView.setImageResource(R.drawable.default_ava)
        // selectType also writes the fallback type into the item and its profile.
        selectType(item.type ?: ProfileType.values()[0])
    }

    private fun selectType(type: ProfileType) {
        item?.type = type
        item?.profile?.type = type
        chipIds.forEachIndexed { i, id ->
            itemView.findViewById<View>(id).alpha = if (ProfileType.values().getOrNull(i) == type) 1f else 0.5f
        }
    }
}
