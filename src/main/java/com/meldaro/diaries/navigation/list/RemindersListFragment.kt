/*
 * Lists the current profile's reminders with ReminderAdapter. setupViews installs the adapter and
 * the animation, then loads once. Each profile switch calls loadData again, which posts a task
 * that replays the fall-down animation and replaces the adapter's items with the helper's sorted
 * reminders.
 */
package com.meldaro.diaries.navigation.list

import android.view.animation.AnimationUtils
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.EntityListAdapter
import com.meldaro.diaries.adapters.ReminderAdapter
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.reminder.Reminder
import kotlinx.android.synthetic.main.fragment_entity_list.*

class RemindersListFragment : EntityListFragment() {

    override fun onProfileSelected(profile: Profile) {
        loadData()
    }

    override fun isChecked(): Boolean = true

    override fun setupViews() {
        super.setupViews()
        entity_recycler.adapter = ReminderAdapter(activity!!)
        entity_recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        loadData()
    }

    override fun getEmptyTextResId(): Int = R.string.reminders_list_empty

    override fun loadData() {
        handler.post {
            entity_recycler?.scheduleLayoutAnimation()
            // Because of the safe calls and the as? cast, the posted block does nothing if the
            // view is gone or the adapter is not an EntityListAdapter by the time it runs.
            val adapter: EntityListAdapter<Reminder>? = entity_recycler?.adapter as? EntityListAdapter<Reminder>
            adapter?.setItems(HelperFactory.getHelper().getSortedRemindersForCurrentProfile().toMutableList())
        }
    }
}
