// Stand-in for the Drive API's MetadataBuffer: the metadata of a folder listing.
package com.google.android.gms.drive

class MetadataBuffer internal constructor(private val items: List<Metadata>) : Iterable<Metadata> {
    val count: Int get() = items.size

    operator fun get(index: Int): Metadata = items[index]

    override fun iterator(): Iterator<Metadata> = items.iterator()

    // A listing holds no resources here
    fun release() {}
}
