/*
 * Swaps a RecyclerView with an optional empty view, depending on whether its adapter has items.
 * setAdapter moves one data observer from the old adapter to the new one. On a full change, insert
 * or remove, that observer hides the optional progress bar and shows either the list or the empty
 * view. Setting an adapter alone does not update the views; the first notification does.
 */
package com.meldaro.diaries.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AlphaAnimation
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewEmptySupport @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : RecyclerView(context, attrs, defStyle) {

    // Fields rather than properties, so callers may also use the setter and getter functions below.
    @JvmField var emptyView: View? = null
    @JvmField var progressBar: ContentLoadingProgressBar? = null

    fun setEmptyView(view: View?) { emptyView = view }

    fun getEmptyView(): View? = emptyView

    fun setProgressBar(bar: ContentLoadingProgressBar?) { progressBar = bar }

    /**
     * Item range changes and moves are not overridden, so they leave visibility as it was.
     */
    private val adapterDataObserver: RecyclerView.AdapterDataObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            updateEmptyState()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateEmptyState()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateEmptyState()
        }

        private fun updateEmptyState() {
            progressBar?.hide()
            // With no adapter or no empty view, only the progress bar is hidden.
            if (adapter != null && emptyView != null) {
                if (adapter!!.itemCount == 0) {
                    // The empty view fades from 10% to full opacity over 500 ms after a 50 ms
                    // delay, and fillAfter keeps the final alpha.
                    val emptyAnimation = AlphaAnimation(0.1f, 1.0f)
                    emptyAnimation.duration = 500
                    emptyAnimation.startOffset = 50
                    emptyAnimation.fillAfter = true
                    emptyView!!.visibility = View.VISIBLE
                    emptyView!!.startAnimation(emptyAnimation)
                    visibility = View.GONE
                } else {
                    emptyView!!.clearAnimation()
                    emptyView!!.visibility = View.GONE
                    visibility = View.VISIBLE
                }
            }
        }
    }

    override fun setAdapter(newAdapter: RecyclerView.Adapter<*>?) {
        val oldAdapter = this.adapter
        // Unregistering first keeps a single registration even when the same adapter is set again.
        oldAdapter?.unregisterAdapterDataObserver(adapterDataObserver)
        super.setAdapter(newAdapter)
        newAdapter?.registerAdapterDataObserver(adapterDataObserver)
    }

}
