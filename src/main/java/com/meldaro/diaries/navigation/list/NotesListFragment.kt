/*
 * Shows the current profile's notes in a paged RecyclerView whose view mode, normal with dividers
 * or compact, is stored in AppPreferences. setupViews installs the adapter and calls loadData,
 * which posts reloadList to the handler. reloadList matches the divider to the stored mode,
 * re-registers the scroll listener and asks the adapter to reload. Near the end of the list,
 * EndlessScrollListener posts a request for the next page. The animateOnLoad flag is shared with
 * LayoutRefreshCallback: profile switches and mode toggles set it, and the callback clears it so
 * the fall-down animation plays once per reload.
 */
package com.meldaro.diaries.navigation.list

import android.content.Context
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.animation.AnimationUtils
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.notes.NoteListAdapter
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.preferences.AppPreferences
import kotlinx.android.synthetic.main.fragment_entity_list.*

class NotesListFragment : EntityListFragment(), NoteListAdapter.NoteListListener {

    // Detached and attached again in reloadList, before each adapter reload, so it is added once.
    private val scrollListener: EndlessScrollListener = EndlessScrollListener()
    // Handed to NoteListAdapter as its Refreshable.
    private val refreshCallback = LayoutRefreshCallback()

    // Non-null only while the divider is attached, which happens only in normal mode; the null
    // check keeps the divider from being added twice.
    private var itemDecoration: DividerItemDecoration? = null

    // Starts true so the first load animates; LayoutRefreshCallback sets it back to false once the
    // animation is scheduled.
    private var animateOnLoad = true

    @DrawableRes
    private fun getViewModeIcon(context: Context): Int =
        if (AppPreferences.isNotesViewModeNormal(context)) {
            R.drawable.ic_view_normal
        } else {
            R.drawable.ic_view_compact
        }

    // Re-arms the animation so the new profile's notes animate in, then defers the reload through
    // the handler.
    override fun onProfileSelected(profile: Profile) {
        animateOnLoad = true
        handler.post { loadData() }
    }

    override fun isChecked(): Boolean = true

    override fun setupViews() {
        super.setupViews()
        setHasOptionsMenu(true)
        entity_recycler.adapter = NoteListAdapter(context!!, activity!!, refreshCallback)
        empty_view_image.setImageResource(R.drawable.empty_list_notes)
        entity_recycler.setProgressBar(progress_bar)
        entity_recycler.layoutAnimation = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down)
        loadData()
    }

    override fun getEmptyTextResId(): Int = R.string.notes_list_empty

    // Posting defers the reload, so a caller such as onOptionsItemSelected returns before the
    // adapter is touched.
    override fun loadData() {
        handler.post {
            reloadList()
        }
    }

    // In normal mode a divider is created once and then kept. Switching to compact removes it and
    // clears the field, so a later switch back builds a new one.
    fun reloadList() {
        if (AppPreferences.isNotesViewModeNormal(context!!)) {
            if (itemDecoration == null) {
                itemDecoration = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
                itemDecoration!!.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_notes_normal)!!)
                entity_recycler.addItemDecoration(itemDecoration!!)
            }
        } else {
            itemDecoration?.let { decoration ->
                entity_recycler.removeItemDecoration(decoration)
                itemDecoration = null
            }
        }
        entity_recycler.removeOnScrollListener(scrollListener)
        entity_recycler.addOnScrollListener(scrollListener)
        (entity_recycler?.adapter as NoteListAdapter).reload()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Menu items are added only when this fragment is the one found in R.id.container, so the
        // fragment adds no view-mode button otherwise.
        if (fragmentManager?.findFragmentById(R.id.container) == this) {
            inflater.inflate(R.menu.menu_change_view, menu)
            menu.findItem(R.id.change_view).setIcon(getViewModeIcon(context!!))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val isViewModeNormal = AppPreferences.isNotesViewModeNormal(context!!)
        val itemId = item.itemId
        if (itemId == R.id.change_view) {
            animateOnLoad = true
            // Flips the stored mode. For example, normal becomes compact, the icon changes to
            // ic_view_compact, and the divider is removed below before the list reloads.
            AppPreferences.setNotesViewModeNormal(context!!, !isViewModeNormal)
            item.setIcon(getViewModeIcon(context!!))
            // Rebinds all rows right away; the full reload from loadData runs later through the
            // handler.
            entity_recycler.adapter!!.notifyDataSetChanged()
            if (AppPreferences.isNotesViewModeNormal(context!!)) {
                if (itemDecoration == null) {
                    itemDecoration = DividerItemDecoration(context!!, DividerItemDecoration.VERTICAL)
                    itemDecoration!!.setDrawable(ContextCompat.getDrawable(context!!, R.drawable.divider_notes_normal)!!)
                    entity_recycler.addItemDecoration(itemDecoration!!)
                }
            } else {
                itemDecoration?.let { decoration ->
                    entity_recycler.removeItemDecoration(decoration)
                    itemDecoration = null
                }
            }
            loadData()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    // Plays the list layout animation once after the adapter has refreshed.
    private inner class LayoutRefreshCallback : Refreshable {

        /**
         * Only the first refresh after animateOnLoad is set schedules the animation; later
         * refreshes leave the list alone until a profile switch or mode toggle sets the flag
         * again.
         */
        override fun refresh() {
            if (animateOnLoad) {
                animateOnLoad = false
                entity_recycler?.scheduleLayoutAnimation()
            }
        }
    }

    // Assumes a LinearLayoutManager and a NoteListAdapter; with any other layout manager or
    // adapter the casts throw.
    private class EndlessScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val layoutManager = recyclerView.layoutManager!!
            val itemCount = layoutManager.getItemCount()
            val lastVisibleItem = (recyclerView.layoutManager!! as LinearLayoutManager).findLastVisibleItemPosition()
            val adapter = (recyclerView.adapter as NoteListAdapter)
            // Loads when the last visible position is within two of the end. With 20 items,
            // position 18 gives 20 <= 20 and loads, while position 17 gives 20 <= 19 and does not.
            // Nothing is requested while a page is loading or once the adapter reports everything
            // loaded.
            if ((!adapter.isLoading && !adapter.isLoaded) && itemCount <= (lastVisibleItem + 2)) {
                // Posting moves loadNextPage out of the scroll callback, where RecyclerView does
                // not allow adapter changes.
                recyclerView.post(LoadMoreRunnable(adapter))
            }
        }

        private class LoadMoreRunnable(private val adapter: NoteListAdapter) : Runnable {
            override fun run() {
                adapter.loadNextPage()
            }
        }
    }
}
