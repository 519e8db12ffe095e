// Stand-in for groupie's Section: a group made of child groups, flattened in order.
package com.xwray.groupie

open class Section : Group {
    private val children = ArrayList<Group>()

    fun add(group: Group) {
        children.add(group)
    }

    override fun getItemCount(): Int = children.sumOf { it.getItemCount() }

    override fun getItem(position: Int): Item<*> {
        var index = position
        for (child in children) {
            if (index < child.getItemCount()) return child.getItem(index)
            index -= child.getItemCount()
        }
        throw IndexOutOfBoundsException("No item at $position")
    }
}
