/*
 * Binds reminders to rows and handles their row callbacks. Finishing opens an action dialog and
 * re-sorts the list once it reports done. Deleting opens a confirmation dialog and removes the row
 * once it reports done. A click opens the editor by id, and history pushes a list fragment onto
 * MainActivity. items is changed only inside the dialogs' done listeners.
 */
package com.meldaro.diaries.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.callbacks.entry.ReminderListener
import com.meldaro.diaries.recycler.holders.ReminderViewHolder
import com.meldaro.diaries.reminder.dialog.DeleteReminderDialog
import com.meldaro.diaries.reminder.dialog.ReminderActionDialog
import com.meldaro.diaries.history.filter.BaseListFragment
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.UiHelper

class ReminderAdapter (
    private val activity: FragmentActivity,
    reminders: MutableList<Reminder> = mutableListOf()
) : EntityListAdapter<Reminder>(reminders), ReminderListener {

    override fun onReminderFinishRequested(reminder: Reminder) {
        val dialog = ReminderActionDialog(activity, reminder)
        // oldIndex is read before sorting so the move can be notified from the old row to the new
        // one; the row is refreshed first to show the dialog's change.
        dialog.setDoneListener(Runnable {
            val oldIndex = items.indexOf(reminder)
            notifyItemChanged(oldIndex)

            // Example: a reminder at row 0 that sorts to row 3 gives notifyItemMoved(0, 3); if
            // sorting leaves it in place, both indexes match.
            UiHelper.sortReminders(items)

            val newIndex = items.indexOf(reminder)
            notifyItemMoved(oldIndex, newIndex)
        })
        dialog.show()
    }

    override fun onReminderViewClicked(reminder: Reminder, view: View) {
        val intent = Intent(activity, EditReminderActivity::class.java)
        // Only the id is sent to the editor, unlike the history screen below, which receives the
        // reminder object in its arguments.
        intent.putExtra("entity_id", reminder.id)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
    }

    override fun onReminderHistoryRequested(reminder: Reminder) {
        val fragment = BaseListFragment()
        // The host must be MainActivity; any other FragmentActivity makes the casts below throw
        // ClassCastException.
        fragment.arguments = AppHelper.createArgsBundle("entity", reminder)
        (activity as MainActivity).addFragment(fragment, false)
        (activity as MainActivity).setAppBarCollapsible(true, true)
    }

    override fun onReminderDeleteRequested(reminder: Reminder) {
        val dialog = DeleteReminderDialog(activity, reminder)
        dialog.setDoneListener(Runnable {
            // The index is taken before removal because afterwards the reminder is no longer in
            // items.
            val index = items.indexOf(reminder)
            items.remove(reminder)
            notifyItemRemoved(index)
        })
        dialog.show()
    }

    override fun onCreateViewHolder(group: ViewGroup, i: Int): ReminderViewHolder {
        val itemView = LayoutInflater.from(group.context).inflate(R.layout.item_reminder, group, false)
        // The holder receives this adapter as its ReminderListener, which is how row actions reach
        // the handlers above.
        return ReminderViewHolder(itemView, this)
    }
}
