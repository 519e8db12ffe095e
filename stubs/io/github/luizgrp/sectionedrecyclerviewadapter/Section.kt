// Stand-in for SectionedRecyclerViewAdapter's Section: a block of rows (optional header, content
// items, optional footer) that can be shown or hidden as a whole.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Content rows are always shown here; the library's sections also have loading, failed and empty
 * states with their own views in place of the items.
 */
abstract class Section(sectionParameters: SectionParameters) {
    val itemResourceId: Int = sectionParameters.itemResourceId
    val headerResourceId: Int? = sectionParameters.headerResourceId
    val footerResourceId: Int? = sectionParameters.footerResourceId
    private var shown = true
    private var withHeader = headerResourceId != null
    private var withFooter = footerResourceId != null

    fun isVisible(): Boolean = shown

    fun setVisible(visible: Boolean) {
        shown = visible
    }

    fun hasHeader(): Boolean = withHeader

    fun setHasHeader(hasHeader: Boolean) {
        withHeader = hasHeader
    }

    fun hasFooter(): Boolean = withFooter

    fun setHasFooter(hasFooter: Boolean) {
        withFooter = hasFooter
    }

    /** Rows this section takes when visible: header + content items + footer. */
    fun getSectionItemsTotal(): Int =
        getContentItemsTotal() + (if (withHeader) 1 else 0) + (if (withFooter) 1 else 0)

    abstract fun getContentItemsTotal(): Int

    abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

    abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder =
        SectionedRecyclerViewAdapter.EmptyViewHolder(view)

    open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {}

    open fun getFooterViewHolder(view: View): RecyclerView.ViewHolder =
        SectionedRecyclerViewAdapter.EmptyViewHolder(view)

    open fun onBindFooterViewHolder(holder: RecyclerView.ViewHolder) {}
}
