/*
 * Shows the history list with a filter panel placed inside the activity's shared collapsing app
 * bar, where expanding the bar reveals the filter and collapsing it hides the panel again. The
 * panel is inflated asynchronously in onShow, then wired in initFilterViews so that each control
 * writes into the shared HistoryAdapter.filter and calls refreshListState. refreshListState shows
 * the progress bar, updates the filter icon, reset menu item and empty-view text, and then calls
 * refreshData. The suppressUpdates flag lets batch writes to the filter skip those refreshes. The
 * offset listener is registered in onAttach and onShow and removed in onDetach, and onDestroyView
 * removes the injected panel from the app bar.
 */
package com.meldaro.diaries.history.filter

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.core.app.ActivityOptionsCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meldaro.diaries.adapters.CategorySpinnerAdapter
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.adapters.ProfileFilterAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.callbacks.Dismissible
import com.meldaro.diaries.callbacks.NavigationScreen
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.callbacks.selection.SelectionTracker
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.scroll.AppBarStateListener
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.EditEventActivity
import com.meldaro.diaries.ui.views.NDSpinner
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.UiHelper
import com.meldaro.diaries.util.ViewHelper

import java.util.Calendar
import java.util.Date

class HistoryFilterFragment : BaseListFragment(), NavigationScreen, Dismissible, Refreshable {

    /**
     * The activity's app bar, found in onAttach and again in onShow if still null; many methods
     * dereference it with !!, so they rely on one of those lookups having run.
     */
    private var appBar: AppBarLayout? = null

    /**
     * Both are assigned in onCreateOptionsMenu and stay null until the menu exists, which is why
     * refreshListState uses safe calls on them.
     */
    private var filterIcon: ImageView? = null
    private var resetItem: MenuItem? = null

    /**
     * True while the app bar is fully expanded and the filter panel is in view; set by the offset
     * listener's state callbacks and cleared early by closeFilterIfOpen.
     */
    private var filterOpen: Boolean = false
    /**
     * While true, refreshListState returns at once, so initFilterViews and resetFilters can set
     * several filter fields without a reload after each one.
     */
    private var suppressUpdates: Boolean = false

    override fun getTitle(): Int = R.string.navigation_history

    override val isHomeAsUpEnabled: Boolean
        get() = true

    /**
     * Ties the filter icon's rotation, this fragment's bottom margin and filterOpen to the app
     * bar's scroll position.
     */
    private val offsetListener = object : AppBarStateListener() {

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            super.onOffsetChanged(appBarLayout, verticalOffset)
            if (isAdded) {
                val height = appBarLayout.height
                val toolbar = requireActivity()
                    .findViewById<Toolbar>(R.id.toolbar)
                // Example: a 400 px app bar with a 100 px toolbar gives scrollRange 300; offset 0
                // (expanded) rotates the icon to 90 degrees, and offset -300 (collapsed) rotates
                // it to 0.
                val scrollRange = height - toolbar.height
                val iconImage = filterIcon
                // Rotates the filter icon along with the app bar collapse progress
                iconImage?.rotation = 90 + 90f / scrollRange * verticalOffset
                requireView().run {
                    val params = layoutParams as FrameLayout.LayoutParams
                    // With scrollRange 300 the margin is 300 when expanded and 0 when fully
                    // collapsed, so the list's bottom edge moves with the bar.
                    params.bottomMargin = scrollRange + verticalOffset
                    layoutParams = params
                }
            }
        }

        // Intermediate scroll states leave filterOpen unchanged; on collapse, showFilterLayout
        // only acts if the panel is not yet visible.
        override fun onStateChanged(appBarLayout: AppBarLayout, state: AppBarStateListener.ScrollState) {
            if (state == AppBarStateListener.ScrollState.COLLAPSED) {
                filterOpen = false
                showFilterLayout()
            }
            if (state == AppBarStateListener.ScrollState.EXPANDED) {
                filterOpen = true
            }
        }
    }
    
    /**
     * Toggles the panel: collapses the bar when the filter is open, otherwise expands it with
     * animation.
     */
    private val filterIconClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            if (filterOpen) {
                collapseAppBar()
            } else {
                appBar!!.setExpanded(true, true)
            }
        }
    }

    /**
     * Reading this property has side effects: each read expands the app bar and pushes a
     * NavigationMenuFragment before returning true.
     */
    override val isDismissible: Boolean
        get() {
            (requireActivity() as MainActivity).setAppBarExpanded(true, true)
            (requireActivity() as MainActivity).addFragment(NavigationMenuFragment())
            return true
        }

    /**
     * Returns true when it consumed the request by collapsing an open filter, and false when
     * nothing was open.
     */
    override fun closeFilterIfOpen(): Boolean {
        if (filterOpen) {
            collapseAppBar()
            // filterOpen is true here, so this sets it false straight away instead of waiting for
            // the COLLAPSED callback.
            filterOpen = !filterOpen
            return true
        }
        return false
    }

    override fun onShow() {
        // Removing before adding keeps the listener registered only once, even though onAttach may
        // already have added it.
        if (appBar == null) {
            appBar = requireActivity().findViewById<AppBarLayout>(R.id.app_bar)
                .also {
                    it.removeOnOffsetChangedListener(offsetListener)
                    it.addOnOffsetChangedListener(offsetListener)
                }
        }
        super.onShow()
        setHasOptionsMenu(true)

        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text)
            .setText(R.string.history_list_empty)
        requireView().findViewById<AppCompatImageView>(R.id.empty_view_image)
            .setImageResource(R.drawable.empty_list_history)

        // The panel is inflated off the main thread into the collapsing toolbar layout, and the
        // callback arrives later.
        requireContext()
            .run {
                AsyncLayoutInflater(this)
            }
            .inflate(
                R.layout.layout_filter,
                appBar!!.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout),
                object : AsyncLayoutInflater.OnInflateFinishedListener {
                    override fun onInflateFinished(view: View, resid: Int, parent: ViewGroup?) {
                        // The fragment may have been detached before inflation finished, in which
                        // case the view is dropped.
                        if (isAdded) {
                            // Index 0 puts the panel first among the toolbar layout's children, so
                            // it is drawn beneath the later ones.
                            parent!!.addView(view, 0)
                            initFilterViews(view)
                            (requireActivity() as MainActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
                            // Shows the panel and collapses the bar without animation, so the
                            // filter starts hidden until the user expands it.
                            showFilterLayout()
                        }
                    }
                })

        requireView().findViewById<FloatingActionButton>(R.id.fab_history)
            .show()
        requireView().findViewById<FloatingActionButton>(R.id.fab_history)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val context = requireContext()
                    // Logs an "events" analytics event with edit_actions set to "added" before
                    // opening the editor.
                    AnalyticsTracker.trackEvent(
                        context, "events", AppHelper.createArgsBundle(
                            "edit_actions", "added"
                        )
                    )
                    val intent = Intent(context, EditEventActivity::class.java)
                    val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        (requireActivity() as MainActivity),
                        requireView().findViewById<FloatingActionButton>(R.id.fab_history), "transition"
                    )
                    // The FAB's position in the window is passed to EditEventActivity as extras
                    // named for a circular reveal, together with a shared-element transition on
                    // the FAB.
                    val location = IntArray(2)
                    requireView().findViewById<FloatingActionButton>(R.id.fab_history)
                        .getLocationInWindow(location)
                    intent.putExtra("com.meldaro.diaries.extra_circular_reveal_x", location[0])
                    intent.putExtra("com.meldaro.diaries.extra_circular_reveal_y", location[1])
                    ContextCompat.startActivity(
                        (requireActivity() as MainActivity), intent, options.toBundle()
                    )
                }
            })
    }

    /**
     * The adapter gets this fragment as its second argument.
     */
    override fun createAdapter(): HistoryAdapter {
        return HistoryAdapter(requireContext(), this)
    }

    /**
     * Registers the offset listener as soon as the fragment is attached; onShow re-registers it
     * without creating a duplicate.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        appBar = requireActivity()
            .findViewById(R.id.app_bar)
        appBar?.addOnOffsetChangedListener(offsetListener)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_filter, menu)
        // The reset item is visible only while HistoryAdapter.filter reports that a filter is
        // active.
        resetItem = menu.findItem(R.id.filter_reset).also {
            it.isVisible = HistoryAdapter.filter.isFiltered()
        }

        menu.findItem(R.id.filter_button)
            .also {
                // The menu item's action view must be an ImageView; it becomes filterIcon, which
                // the offset listener rotates and refreshListState swaps between its filtered and
                // unfiltered images.
                it.actionView
                    .also { icon ->
                        filterIcon = icon as ImageView
                        icon.setOnClickListener(filterIconClickListener)
                    }
            }
    }

    /**
     * Wires each filter control to HistoryAdapter.filter and then copies the filter's current
     * state back into the controls while refreshes are suppressed.
     */
    private fun initFilterViews(v: View) {
        v.run {
            findViewById<ImageView>(R.id.filter_date_icon)
                .setImageResource(R.drawable.icon_calendar)
            // The horizontal profile row appears only when there are two or more profiles;
            // otherwise it is removed from layout with GONE.
            if (HelperFactory.helper.profilesCount > 1) {
                findViewById<RecyclerView>(R.id.filter_profiles)
                    .layoutManager = LinearLayoutManager(this@HistoryFilterFragment.context, RecyclerView.HORIZONTAL, false)
                findViewById<RecyclerView>(R.id.filter_profiles)
                    .adapter = ProfileFilterAdapter(
                    HistoryAdapter.filter,
                    HelperFactory.helper.profiles.toMutableList(),
                    object : Runnable {
                        override fun run() {
                            refreshListState()
                        }
                    })
            } else {
                findViewById<RecyclerView>(R.id.filter_profiles)
                    .visibility = View.GONE
            }

            findViewById<ImageView>(R.id.edit_category_icon)
                .setImageResource(R.drawable.edit_category)
            // White tint so the spinner stands out against the app bar background.
            ViewCompat.setBackgroundTintList(findViewById<NDSpinner>(R.id.edit_category),
                ColorStateList.valueOf(Color.WHITE))
            // Kept in a local because the selection listener later searches it for related
            // category ids.
            val categoryList = HelperFactory.helper.categories.toMutableList()
            findViewById<NDSpinner>(R.id.edit_category)
                .adapter = object : CategorySpinnerAdapter(requireContext(), categoryList,
                true, false, true) {
                // Recolours only the spinner's closed view text to white; drop-down rows keep the
                // adapter's styling.
                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    return super.getView(position, convertView, parent).apply {
                        findViewById<TextView>(android.R.id.text1)
                            .setTextColor(Color.WHITE)
                    }
                }
            }

            // Restores the spinner to the first stored category id, if the filter already holds
            // one.
            if (HistoryAdapter.filter.categoryIds().isNotEmpty()) {
                ViewHelper.selectSpinnerItemById(findViewById(R.id.edit_category),
                    HistoryAdapter.filter.categoryIds().get(0))
            }
            findViewById<NDSpinner>(R.id.edit_category).onItemSelectedListener = object : SelectionTracker() {
                // The first selection callback comes from setting up the spinner and is skipped
                init {
                    select()
                }

                // Each real selection replaces the category list: id -2 is stored as is, id -1
                // leaves the list empty, and any other id starts a list of just [id] that
                // UiHelper.collectChildCategoryIds fills from categoryList before it is added.
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // When isSelected is true the callback is consumed and the flag is cleared, so
                    // only the next selection reaches the filter.
                    if (isSelected()) {
                        deselect()
                    } else {
                        HistoryAdapter.filter.categoryIds().clear()
                        when (id) {
                            -2L -> HistoryAdapter.filter.categoryIds().add(id)
                            -1L -> Unit
                            else -> {
                                val curCategories = mutableListOf(id)
                                UiHelper.collectChildCategoryIds(categoryList, curCategories, id)
                                HistoryAdapter.filter.categoryIds().addAll(curCategories)
                            }
                        }
                        refreshListState()
                    }
                }
            }


            findViewById<TextView>(R.id.filter_button_events)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Each type button toggles its own selected state, and that state is the
                        // value written to the filter.
                        v.isSelected = !v.isSelected
                        HistoryAdapter.filter.setShowEvents(v.isSelected)
                        refreshListState()
                    }
                })

            findViewById<TextView>(R.id.filter_button_reminders)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        v.isSelected = !v.isSelected
                        HistoryAdapter.filter.setShowReminders(v.isSelected)
                        refreshListState()
                    }
                })

            findViewById<TextView>(R.id.filter_date_from)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showDatePicker(true)
                    }
                })
            findViewById<TextView>(R.id.filter_date_to)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showDatePicker(false)
                    }
                })
            // From here on, control setup writes the same values back without triggering any list
            // reload.
            suppressUpdates = true

            findViewById<TextView>(R.id.filter_button_events).isSelected =
                HistoryAdapter.filter.isShowEvents()
            findViewById<TextView>(R.id.filter_button_reminders).isSelected =
                HistoryAdapter.filter.isShowReminders()

            // These calls re-store the current dates and set the labels; their refreshListState
            // calls return early because of the flag above.
            updateDateFilter(true, HistoryAdapter.filter.dateFrom())
            updateDateFilter(false, HistoryAdapter.filter.dateTo())
            suppressUpdates = false
        }
    }

    /**
     * Opens a date picker for the "from" bound when from is true, otherwise for the "to" bound.
     */
    private fun showDatePicker(
        from: Boolean
    ) {
        val cal = Calendar.getInstance()
        // Starting date: the stored from date when picking "from"; otherwise the stored to date if
        // present, including when picking "from" with no from date set; today if neither applies.
        if (from && HistoryAdapter.filter.dateFrom() != null) {
            cal.time = HistoryAdapter.filter.dateFrom()!!
        } else if (HistoryAdapter.filter.dateTo() != null) {
            cal.time = HistoryAdapter.filter.dateTo()!!
        }
        DatePickerDialog(
            requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
                    // The chosen date is applied only while the picker view is still shown.
                    if (view.isShown) {
                        cal.set(year, month, dayOfMonth)
                        // A from bound is moved to the start of its day and a to bound to the end,
                        // so the range covers both whole days.
                        if (from) DateHelper.startOfDay(cal) else DateHelper.endOfDay(cal)
                        updateDateFilter(from, cal.time)
                    }
                }
            },
            cal[Calendar.YEAR],
            cal[Calendar.MONTH],
            cal[Calendar.DAY_OF_MONTH]
        )
            .apply {
                // Cancel closes the dialog without changes, while the neutral Clear button sets
                // the bound to null.
                setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    getString(R.string.dialog_button_cancel),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, which: Int) {
                            cancel()
                        }
                    })
                setButton(
                    DialogInterface.BUTTON_NEUTRAL,
                    getString(R.string.dialog_button_clear),
                    object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, which: Int) {
                            updateDateFilter(from, null)
                        }
                    })
            }
            .show()
    }

    /**
     * Stores one date bound in the filter, shows it in the matching label or a "not set" text when
     * null, and reloads the list.
     */
    private fun updateDateFilter(
        from: Boolean,
        time: Date?
    ) {
        if (from) {
            HistoryAdapter.filter.setDateFrom(time)
            appBar!!.findViewById<TextView>(R.id.filter_date_from)
                .text = if (time == null)
                getString(R.string.main_list_filter_not_set)
            else
                DateHelper.formatDateTimeFlags(requireContext(), time)
        } else {
            HistoryAdapter.filter.setDateTo(time)
            appBar!!.findViewById<TextView>(R.id.filter_date_to)
                .text = if (time == null)
                getString(R.string.main_list_filter_not_set)
            else
                DateHelper.formatDateTimeFlags(requireContext(), time)
        }
        refreshListState()
    }

    /**
     * Unless suppressed, hides both the list and the empty view behind the progress bar and then
     * asks refreshData to reload.
     */
    private fun refreshListState() {
        if (suppressUpdates) return
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progress_bar)
            .visibility = View.VISIBLE
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.entity_recycler)
            .visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.empty_view)
            .visibility = View.GONE

        // One check drives three things: the icon image, the reset item's visibility and which
        // empty-list message appears.
        val isFiltered = HistoryAdapter.filter.isFiltered()
        filterIcon?.setImageResource(
            if (isFiltered)
                R.drawable.icon_filter_activated
            else
                R.drawable.icon_filter
        )
        resetItem?.isVisible = isFiltered

        requireView().findViewById<AppCompatTextView>(R.id.empty_view_text)
            .setText(
                if (isFiltered) {
                    R.string.filter_list_empty
                } else {
                    R.string.history_list_empty
                }
            )
        refreshData()
    }

    /**
     * Acts only once the async panel exists, is not yet visible and the filter is not open; it
     * then shows the panel, hides the profile switcher and collapses the bar without animation.
     */
    private fun showFilterLayout() {
        val bar = appBar ?: return
        if (bar.findViewById<LinearLayout>(R.id.filter_layout) != null
            && bar.findViewById<LinearLayout>(R.id.filter_layout)
                .visibility != View.VISIBLE && !filterOpen
        ) {
            bar.findViewById<LinearLayout>(R.id.filter_layout)
                .visibility = View.VISIBLE
            // INVISIBLE rather than GONE, so the switcher still keeps its space in the layout.
            bar.findViewById<RecyclerView>(R.id.profile_switcher)
                .visibility = View.INVISIBLE
            bar.setExpanded(false, false)
        }
    }

    private fun collapseAppBar() {
        appBar!!.setExpanded(false, true)
    }

    /**
     * Resets the filter and brings every control back in line with it, then runs a single refresh
     * at the end.
     */
    private fun resetFilters() {
        suppressUpdates = true
        HistoryAdapter.filter.reset()
        updateDateFilter(true, HistoryAdapter.filter.dateFrom())
        updateDateFilter(false, HistoryAdapter.filter.dateTo())
        // Both type buttons are marked selected directly, with no click handlers running.
        appBar!!.findViewById<TextView>(R.id.filter_button_events).isSelected = true
        appBar!!.findViewById<TextView>(R.id.filter_button_reminders).isSelected = true
        // Redraws the profile row so it shows the reset filter state.
        appBar!!.findViewById<RecyclerView>(R.id.filter_profiles)
            .adapter?.notifyDataSetChanged()
        // Position 0 of the category spinner; the selection callback then runs against
        // HistoryAdapter.filter.
        appBar!!.findViewById<NDSpinner>(R.id.edit_category)
            .setSelection(0)
        suppressUpdates = false
        refreshListState()
    }

    /**
     * Only replays the list's layout animation; it does not reload data.
     */
    override fun refresh() {
        requireView().findViewById<RecyclerViewEmptySupport>(R.id.entity_recycler)
            .startLayoutAnimation()
    }

    /**
     * The app bar belongs to the activity, so the injected panel is removed here, and the switcher
     * and toolbar are made visible again for whatever screen comes next.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val bar = appBar!!
        bar.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
            .removeView(bar.findViewById(R.id.filter_layout))
        bar.findViewById<RecyclerView>(R.id.profile_switcher).visibility = View.VISIBLE
        bar.findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
    }

    /**
     * Unregisters the listener so the activity's app bar no longer calls back into a detached
     * fragment.
     */
    override fun onDetach() {
        super.onDetach()
        appBar!!.removeOnOffsetChangedListener(offsetListener)
    }

    /**
     * The reset item clears all filters; other items go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.filter_reset) {
            resetFilters()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
