package com.meldaro.diaries.history.filter

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.adapters.ReminderEventProvider
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Refreshable
import com.meldaro.diaries.callbacks.Resumable
import com.meldaro.diaries.entities.reminder.Reminder
import com.meldaro.diaries.ui.base.BaseFragment
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

/**
 * The history list, grouped by day and loaded page by page. With a Reminder under "entity" in its
 * arguments it shows that reminder's events, otherwise the events of the shared filter.
 */
open class BaseListFragment : BaseFragment(), Refreshable, Resumable {

    override fun getTitle(): Int = R.string.navigation_history

    override fun getLayoutId(): Int = R.layout.fragment_list

    private val historyAdapter: HistoryAdapter?
        get() = view?.findViewById<RecyclerView>(R.id.entity_recycler)?.adapter as? HistoryAdapter

    open fun createAdapter(): HistoryAdapter {
        val reminder = arguments?.getSerializable("entity") as? Reminder
        return if (reminder != null) ReminderEventProvider(requireContext(), reminder.id, this)
        else HistoryAdapter(requireContext(), this)
    }

    override fun setupViews() {
        val recycler = requireView().findViewById<RecyclerViewEmptySupport>(R.id.entity_recycler)
        recycler.setProgressBar(requireView().findViewById(R.id.progress_bar))
        recycler.setEmptyView(requireView().findViewById(R.id.empty_view))
        recycler.adapter = createAdapter()
        // The next page is asked for once the last visible row is within two of the end
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val adapter = recyclerView.adapter as HistoryAdapter
                val last = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                if (!adapter.isLoading && last + 2 >= adapter.itemCount) adapter.loadNextPortion()
            }
        })
        onShow()
    }

    open fun onShow() {
        requireView().findViewById<TextView>(R.id.empty_view_text).setText(R.string.history_list_empty)
        requireView().findViewById<ImageView>(R.id.empty_view_image).setImageResource(R.drawable.empty_list_history)
        refreshData()
    }

    // Reloads from the first page
    fun refreshData() {
        historyAdapter?.reset()
    }

    override fun refresh() {}

    // MainActivity resumes it when an editor opened from the list returns
    override fun resume() = refreshData()

    override fun onDestroyView() {
        historyAdapter?.cancelLoading()
        super.onDestroyView()
    }
}
