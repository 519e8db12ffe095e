// Stand-in for groupie's Item: one row with a stable id, a layout and a bind step.
package com.xwray.groupie

import android.view.View

abstract class Item<VH : GroupieViewHolder>(val id: Long) : Group {

    abstract fun bind(viewHolder: VH, position: Int)

    abstract fun getLayout(): Int

    @Suppress("UNCHECKED_CAST")
    open fun createViewHolder(itemView: View): VH = GroupieViewHolder(itemView) as VH

    override fun getItemCount(): Int = 1

    override fun getItem(position: Int): Item<*> = this
}
