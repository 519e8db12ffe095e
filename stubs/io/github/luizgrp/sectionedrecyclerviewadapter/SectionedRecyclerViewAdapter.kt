// Stand-in for SectionedRecyclerViewAdapter: a RecyclerView adapter over tagged sections. Flat
// positions run over the visible sections in insertion order (header, items, footer); each section
// gets its own three view types.
package io.github.luizgrp.sectionedrecyclerviewadapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.UUID

open class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = LinkedHashMap<String, Section>()
    // first view type of each section; never reused, so pooled holders never meet another section
    private val typeBases = HashMap<Section, Int>()
    private var nextTypeBase = 0

    fun addSection(section: Section): String = UUID.randomUUID().toString().also { addSection(it, section) }

    fun addSection(tag: String, section: Section) {
        sections[tag] = section
        if (section !in typeBases) {
            typeBases[section] = nextTypeBase
            // Three view types per section here, for header, footer and items; the library
            // reserves six, adding loading, failed and empty.
            nextTypeBase += 3
        }
    }

    fun getSection(tag: String): Section? = sections[tag]

    fun getSectionsMap(): Map<String, Section> = sections

    fun removeAllSections() {
        sections.clear()
        typeBases.clear()
    }

    /** Flat position of the section's first row; the section itself is counted as if visible. */
    fun getSectionPosition(section: Section): Int {
        var position = 0
        for (s in sections.values) {
            if (s === section) return position
            if (s.isVisible()) position += s.getSectionItemsTotal()
        }
        throw IllegalArgumentException("Section is not in this adapter")
    }

    fun getPositionInAdapter(section: Section, position: Int): Int =
        getSectionPosition(section) + (if (section.hasHeader()) 1 else 0) + position

    override fun getItemCount(): Int = sections.values.sumOf { if (it.isVisible()) it.getSectionItemsTotal() else 0 }

    private inline fun <T> locate(position: Int, block: (Section, Int, Int) -> T): T {
        var index = position
        for (s in sections.values) {
            if (!s.isVisible()) continue
            val total = s.getSectionItemsTotal()
            if (index < total) {
                val header = if (s.hasHeader()) 1 else 0
                return when {
                    header == 1 && index == 0 -> block(s, HEADER, 0)
                    s.hasFooter() && index == total - 1 -> block(s, FOOTER, 0)
                    else -> block(s, ITEM, index - header)
                }
            }
            index -= total
        }
        throw IndexOutOfBoundsException("No row at $position")
    }

    override fun getItemViewType(position: Int): Int = locate(position) { s, kind, _ -> typeBases.getValue(s) + kind }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = typeBases.entries.first { viewType - it.value in 0..2 }.key
        val kind = viewType - typeBases.getValue(section)
        val layout = when (kind) {
            HEADER -> section.headerResourceId
            FOOTER -> section.footerResourceId
            else -> section.itemResourceId
        }
        val view = LayoutInflater.from(parent.context).inflate(layout!!, parent, false)
        return when (kind) {
            HEADER -> section.getHeaderViewHolder(view)
            FOOTER -> section.getFooterViewHolder(view)
            else -> section.getItemViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        locate(position) { s, kind, index ->
            when (kind) {
                HEADER -> s.onBindHeaderViewHolder(holder)
                FOOTER -> s.onBindFooterViewHolder(holder)
                else -> s.onBindItemViewHolder(holder, index)
            }
        }
    }

    fun notifyItemInsertedInSection(section: Section, position: Int) =
        notifyItemInserted(getPositionInAdapter(section, position))

    fun notifyItemRemovedFromSection(section: Section, position: Int) =
        notifyItemRemoved(getPositionInAdapter(section, position))

    fun notifyItemChangedInSection(section: Section, position: Int) =
        notifyItemChanged(getPositionInAdapter(section, position))

    fun notifyItemMovedInSection(section: Section, fromPosition: Int, toPosition: Int) =
        notifyItemMoved(getPositionInAdapter(section, fromPosition), getPositionInAdapter(section, toPosition))

    fun notifySectionChangedToVisible(section: Section) =
        notifyItemRangeInserted(getSectionPosition(section), section.getSectionItemsTotal())

    fun notifySectionChangedToInvisible(section: Section, previousSectionPosition: Int) =
        notifyItemRangeRemoved(previousSectionPosition, section.getSectionItemsTotal())

    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    private companion object {
        const val HEADER = 0
        const val FOOTER = 1
        const val ITEM = 2
    }
}
