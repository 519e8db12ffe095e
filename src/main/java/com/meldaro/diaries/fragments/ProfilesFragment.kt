/*
 * Shows the user's profiles as a list that can be reordered by dragging, inside the shared
 * category-list screen. createAdapter builds a ProfileReorderAdapter whose drag handles start
 * drags through the ItemTouchHelper kept in touchHelper, and a click on a row opens that profile's
 * editor. loadCategories posts the helper's current profiles into that adapter. The companion's
 * openAddProfile decides whether a new profile may be created or a premium prompt is shown.
 */
package com.meldaro.diaries.fragments

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.ProfileReorderAdapter
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.navigation.list.TasksListFragment.DragStartListener
import com.meldaro.diaries.navigation.list.TasksListFragment.TaskDragCallback
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditProfileActivity

import kotlinx.android.synthetic.main.fragment_entity_list.*

class ProfilesFragment : CategoryListFragment() {

    // Assigned in createAdapter. The drag listener reads it only when a drag starts, which happens
    // after assignment.
    private lateinit var touchHelper: ItemTouchHelper

    override fun getTitle() = R.string.navigation_menu_profiles

    override fun setupViews() {
        super.setupViews()
        // Hides the base list's loading indicator and empty-state content.
        progress_bar.visibility = View.GONE
        empty_view_text.text = ""
        // Resource id 0 clears any image.
        empty_view_image.setImageResource(0)
    }

    override fun createAdapter(): RecyclerView.Adapter<*> =
        ProfileReorderAdapter(
            activity!!,
            R.layout.item_profile,
            dragStarter = object : DragStartListener {
                override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
                    touchHelper.startDrag(viewHolder)
                }
            }).also { adapter ->
            val touchCallback = TaskDragCallback(adapter)
            // Each setup builds a new adapter, so a new helper is created and attached to the
            // recycler for that adapter.
            touchHelper = ItemTouchHelper(touchCallback)
            touchHelper.attachToRecyclerView(entity_recycler)

            // A click on a row opens the editor for that profile through the adapter.
            adapter.clickListener = object : Callback.Consumer<Profile> {
                override fun accept(item: Profile) {
                    adapter.openProfileEditor(item)
                }
            }
        }

    override fun loadCategories() {
        // The list is updated through the handler. The cast relies on the adapter set by
        // createAdapter() being a ProfileReorderAdapter.
        handler.post { (entity_recycler.adapter as ProfileReorderAdapter).setItems(HelperFactory.helper.profiles) }
    }

    override fun openEditor() {
        openAddProfile(activity!!)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds the add-profile action only while this fragment is visible.
        if (isVisible) {
            inflater.inflate(R.menu.menu_add_profile, menu)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        // Without premium (or testing mode) only two profiles can be created
        fun openAddProfile(activity: Activity) {
            // With one existing profile and no premium or testing mode, the editor opens. With two
            // profiles, the premium prompt is shown instead. Request code 101 identifies the
            // result. The else branch requires the activity to be a MainActivity, and the cast
            // throws otherwise.
            if (AppPreferences.clearPurchased(activity) || HelperFactory.helper.profilesCount < 2 || AppPreferences.isTesting(activity)) {
                activity.startActivityForResult(
                    Intent(
                        activity,
                        EditProfileActivity::class.java
                    ), 101
                )
            } else {
                (activity as MainActivity).showPremiumRequired()
            }
        }
    }
}
