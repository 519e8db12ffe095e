/*
 * Loads notes for the current profile page by page through the database helper, running each query
 * on a thread pool via an AsyncTask and appending the results on the main thread. loadNextPage
 * moves to the next page only when no load is running and the previous page was full. reload
 * clears the list, resets to page 0 and cancels any running task before starting again. The
 * loading flag and portion are shared between these calls and the task, and each finished page
 * refreshes the Refreshable listener and redraws the whole list.
 */
package com.meldaro.diaries.adapters.notes

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.ViewGroup
import com.meldaro.diaries.holders.EntityBinder
import com.meldaro.diaries.holders.EntityViewHolder
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.db.data.Portion
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.util.AppHelper

class NoteListAdapter(private val context: Context, activity: Activity,
                      private val listener: Refreshable) : BaseNoteAdapter(context, activity) {

    private val notes = ArrayList<Note>()
    private val portion = Portion(30, 0L)
    /**
     * True from startLoading until onPostExecute; while it is set, loadNextPage does nothing.
     */
    private var loading: Boolean = false

    interface NoteListListener {

    }

    private fun queryNotesPortion(): List<Note> =
            HelperFactory.getHelper().getNotesWithPortion(portion, AppPreferences.getCurrentProfileId(context))

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    val getListener: Refreshable
        get() = listener

    val isLoaded: Boolean
        get() = portion.isLoaded

    val isLoading: Boolean
        get() = loading

    private fun startLoading() {
        loading = true
        // Replaces any earlier task reference, so cancelLoading reaches only the latest task.
        loadTask = LoadNotesTask()
        AppHelper.executeOnThreadPool(loadTask!!)
    }

    private fun cancelLoading() {
        loadTask?.cancel(true)
    }

    fun loadNextPage() {
        if (!isLoaded && !loading) {
            // The page number advances before the query, so after page 0 the next call loads page
            // 1.
            portion.currentPage = portion.currentPage + 1
            startLoading()
        }
    }

    fun reload() {
        // The list is emptied but not redrawn until the new first page arrives.
        notes.clear()
        portion.currentPage = 0
        portion.isLoaded = false
        // Cancelling first keeps a late result from the old task out of the list.
        cancelLoading()
        startLoading()
    }

    private var loadTask: LoadNotesTask? = null

    inner class LoadNotesTask : AsyncTask<Void, Void, List<Note>>() {

        override fun doInBackground(vararg voids: Void): List<Note> {
            // Runs off the main thread and reads portion as it stands when the task runs.
            return queryNotesPortion()
        }

        /**
         * Runs on the main thread, so the list only changes there; a load cancelled by reload
         * never gets here. Clearing the flag lets the next loadNextPage start another load.
         */
        override fun onPostExecute(loaded: List<Note>) {
            notes += loaded
            // A page shorter than the page size means there is nothing more to load
            portion.isLoaded = loaded.size < portion.itemsOnPage
            loading = false
            listener.refresh()
            notifyDataSetChanged()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EntityViewHolder {
        // viewType is the layout resource chosen by getItemViewType, inflated as is.
        val v = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return EntityViewHolder(v, this)
    }

    override fun onBindViewHolder(holder: EntityBinder<in Note>, position: Int) {
        holder.bind(notes[position])
    }

    override fun getItemCount(): Int {
        return notes.size
    }

    // The view type is the layout resource to inflate
    override fun getItemViewType(position: Int): Int = if (AppPreferences.isNotesViewModeNormal(context)) R.layout.item_note
    else R.layout.item_note_compact

}
