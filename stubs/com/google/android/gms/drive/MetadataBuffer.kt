// Stand-in for the Drive API's MetadataBuffer: the metadata of a folder listing.
package com.google.android.gms.drive

class MetadataBuffer internal constructor(private val items: List<Metadata>) : Iterable<Metadata> {
    private var released = false

    val count: Int get() = if (released) 0 else items.size

    operator fun get(index: Int): Metadata = items[index]

    override fun iterator(): Iterator<Metadata> = (if (released) emptyList() else items).iterator()

    fun release() {
        released = true
    }
}
