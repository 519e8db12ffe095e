/*
 * Shows the main dashboard as a list of widgets, loaded off the main thread and bound to a
 * WidgetAdapter, with touch gestures handled by WidgetTouchCallback through an ItemTouchHelper.
 * Calls to refresh are posted to the handler: if the list view does not exist yet they set
 * reloadPending, otherwise they start LoadWidgetsTask, whose result goes to showWidgets, and
 * setupViews replays a pending reload. Event actions coming from the adapter pass through
 * eventListener, which saves the event with HelperFactory's helper and tells the adapter which
 * EventsGroup to redraw. An app bar offset listener, added in setupViews and removed in onDetach,
 * keeps the fragment's bottom margin in step with the app bar.
 */
package com.meldaro.diaries.history.filter

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.ItemTouchHelper
import com.google.android.material.appbar.AppBarLayout
import com.meldaro.diaries.R
import com.meldaro.diaries.bills.R as BillsR
import com.meldaro.diaries.callbacks.ProfileListener
import com.meldaro.diaries.callbacks.entry.EventListener
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.dashboard.holders.WidgetAdapter
import com.meldaro.diaries.dashboard.holders.WidgetTouchCallback
import com.meldaro.diaries.dashboard.factories.WidgetsLoader
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.enums.EventStatus
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.fragments.ProfilesFragment
import com.meldaro.diaries.scroll.AppBarStateListener
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.ui.base.BaseReceiverFragment
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.ViewHelper
import java.util.Date

class MainDashboardFragment: BaseReceiverFragment(), ProfileListener {

    /**
     * Set when a load cannot be shown because there is no view to fill; setupViews checks it and
     * calls refresh once the views exist.
     */
    private var reloadPending = false

    private val appBarListener = object : AppBarStateListener() {
        override fun onStateChanged(appBarLayout: AppBarLayout, state: ScrollState) {
        }

        override fun onOffsetChanged(appBarLayout: AppBarLayout, offset: Int) {
            super.onOffsetChanged(appBarLayout, offset)
            // The activity's app bar can report offsets while this fragment has no view (not
            // attached, or kept on the back stack under another screen), and requireView or
            // requireActivity would then throw.
            if (view != null) {
                // keep the bottom of the content above the part of the app bar that is scrolled away
                val params = (requireView().layoutParams as FrameLayout.LayoutParams)
                // Offsets are zero when the app bar is expanded and negative as it scrolls away.
                // For example, with an app bar height of 168, a toolbar of 56 and an offset of 0,
                // the margin is 112; at an offset of -112 the margin drops to 0.
                params.bottomMargin = appBarLayout.height - requireActivity().findViewById<Toolbar>(R.id.toolbar).height + offset
                requireView().layoutParams = params
            }
        }

    }

    private val eventListener: EventListener = object: EventListener {
        override fun onEventDeleteRequested(event: Event) {
            // The status is read before deletion, so the callback redraws the group the event was
            // shown in.
            val status = event.status
            ViewHelper.deleteEvent(requireContext(), event) {
                (requireView().findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard).adapter as WidgetAdapter).notifyEventsTypeChanged(EventsGroup.fromStatus(status))
            }
        }

        // Completed events open in the event editor, which receives the whole event. Any other
        // event with a reminder opens in the reminder editor.
        override fun onEventViewClicked(event: Event, returnToTop: View) {
            // Tasks have no reminder, so they open in the event editor like completed events.
            if (event.isEventCompleted || event.reminder == null) {
                val intent = Intent(context, EditEventActivity::class.java)
                intent.putExtra("entity", event)
                requireContext().startActivity(intent)
                (requireContext() as Activity).overridePendingTransition(BillsR.anim.fragment_enter_new, BillsR.anim.fragment_exit_new)
            } else {
                val intent = Intent(context, EditReminderActivity::class.java)
                // Other events open by their reminder's id.
                intent.putExtra("entity_id", event.reminder!!.id)
                requireContext().startActivity(intent)
                (requireContext() as Activity).overridePendingTransition(BillsR.anim.fragment_enter_new, BillsR.anim.fragment_exit_new)
            }
        }

        // Saves the event first, then redraws both the group it left and the group it joined, so
        // the event disappears from one and appears in the other.
        override fun onEventStatusChanged(event: Event, prevStatus: EventStatus, newStatus: EventStatus) {
            HelperFactory.getHelper().updateEvent(event)
            (requireView().findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard).adapter as WidgetAdapter).notifyEventsTypesChanged(
                arrayListOf(EventsGroup.fromStatus(prevStatus), EventsGroup.fromStatus(newStatus)))
        }

        // The old status is kept so that it can be compared after the date change, which may move
        // the event to another group. For example, deferring an event to a later date can change
        // its status.
        override fun onEventDateChanged(event: Event, date: Date) {
            val status = event.status
            // A completed event takes the date as its completion date, and any other event is
            // deferred to it.
            if (event.isEventCompleted) {
                event.setCompleted(date)
            } else {
                event.defer(date)
            }
            // If the status is unchanged, only the one group is redrawn and saved. Otherwise
            // onEventStatusChanged saves the event and redraws both the old and the new group.
            if (status == event.status) {
                (requireView().findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard).adapter as WidgetAdapter).notifyEventsTypeChanged(EventsGroup.fromStatus(status))
                HelperFactory.getHelper().updateEvent(event)
            } else {
                onEventStatusChanged(event, status, event.status)
            }
        }

        override fun onEventCompletionToggled(event: Event) {
            val status = event.status
            // Flipping the flag lets Event recompute its status, and the old and new values are
            // then passed on so that both groups refresh.
            event.isEventCompleted = !event.isEventCompleted
            onEventStatusChanged(event, status, event.status)
        }
    }

    /**
     * Any profile change reloads the whole dashboard.
     */
    override fun onProfileSelected(profile: Profile) {
        refresh()
    }

    override fun isChecked(): Boolean {
        return true
    }

    override fun getTitle(): Int {
        return 0
    }

    override fun getLayoutId(): Int {
        return BillsR.layout.fragment_main
    }

    /**
     * Order matters here: the progress bar, the empty view and the adapter must be in place before
     * a pending refresh shows widgets through showWidgets.
     */
    override fun setupViews() {
        setHasOptionsMenu(true)
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard).apply {
            progressBar = requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar)
            emptyView = requireView().findViewById<LinearLayout>(R.id.empty_view)
            layoutAnimation = AnimationUtils.loadLayoutAnimation(requireContext(), BillsR.anim.layout_animation_fall_down)
            // The cast throws if the fragment is hosted by any activity other than MainActivity.
            adapter = WidgetAdapter(requireActivity() as MainActivity, eventListener)
            val touchCallback = WidgetTouchCallback(adapter as WidgetAdapter)
            ItemTouchHelper(touchCallback).attachToRecyclerView(this)
        }
        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text).setText(BillsR.string.main_list_empty)
        requireView().findViewById<AppCompatImageView>(R.id.empty_view_image).setImageResource(BillsR.drawable.empty_list_main)
        if (reloadPending) {
            refresh()
        }
        requireActivity().findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(appBarListener)
    }

    override fun refresh() {
        // The view check runs inside the posted block, not at call time, so a refresh requested
        // before setupViews is recorded as pending.
        handler.post {
            // views are not created yet: reload once they are set up
            if (view?.findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard)
                    == null) {
                reloadPending = true
                return@post
            }
            // Loading runs on the thread pool, and onPostExecute then delivers the result on the
            // main thread.
            AppHelper.executeOnThreadPool(LoadWidgetsTask())
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Only the fragment currently placed in the container adds the add-profile item, so an
        // instance kept on the back stack contributes nothing to the menu.
        if (fragmentManager != null && fragmentManager!!.findFragmentById(BillsR.id.container) === this) {
            inflater.inflate(BillsR.menu.menu_add_profile, menu)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
        // This undoes the registration made in setupViews, so the activity's app bar stops calling
        // into a detached fragment.
        requireActivity().findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(appBarListener)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == BillsR.id.edit_add_profile) {
            // Records the navigation to the profile screen before opening it.
            AnalyticsTracker.trackEvent(requireContext(), "main_screen", AppHelper.createArgsBundle("navigate", "screen_profile"))
            ProfilesFragment.openAddProfile(requireActivity())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private inner class LoadWidgetsTask : AsyncTask<Void?, List<Widget>, List<Widget>>() {
        override fun doInBackground(vararg nothing: Void?): List<Widget> {
            return WidgetsLoader.loadWidgets()
        }

        /**
         * The view may have been destroyed while loading ran in the background.
         */
        override fun onPostExecute(widgets: List<Widget>?) {
            // A view destroyed meanwhile gets the widgets from a new load once it is set up again.
            if (view == null) {
                reloadPending = true
                return
            }
            // The parameter is nullable by the AsyncTask signature, but doInBackground returns a
            // non-null list.
            showWidgets(widgets!!)
        }
    }

    /**
     * Hands the list to the adapter and hides both the empty view and the progress bar, whatever
     * the size of the list.
     */
    private fun showWidgets(widgets: List<Widget>) {
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.main_dashboard).apply {
            (adapter as WidgetAdapter).setWidgets(widgets)
            visibility = View.VISIBLE
            emptyView!!.visibility = View.GONE
            progressBar!!.visibility = View.GONE
        }
    }
}
