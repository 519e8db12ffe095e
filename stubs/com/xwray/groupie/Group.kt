// Stand-in for groupie's Group: a run of items that a GroupAdapter shows in order.
package com.xwray.groupie

interface Group {
    fun getItemCount(): Int

    fun getItem(position: Int): Item<*>
}
