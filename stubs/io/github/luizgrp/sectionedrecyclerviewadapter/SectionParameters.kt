// Stand-in for SectionedRecyclerViewAdapter's SectionParameters: the layouts of a section's items,
// header and footer.
package io.github.luizgrp.sectionedrecyclerviewadapter

class SectionParameters private constructor(builder: Builder) {
    val itemResourceId: Int = builder.item
    val headerResourceId: Int? = builder.header
    val footerResourceId: Int? = builder.footer

    /**
     * Lacks the library's loading, failed and empty layouts.
     */
    class Builder(internal val item: Int) {
        internal var header: Int? = null
        internal var footer: Int? = null

        fun headerResourceId(headerResourceId: Int): Builder = apply { header = headerResourceId }

        fun footerResourceId(footerResourceId: Int): Builder = apply { footer = footerResourceId }

        fun build(): SectionParameters = SectionParameters(this)
    }
}
