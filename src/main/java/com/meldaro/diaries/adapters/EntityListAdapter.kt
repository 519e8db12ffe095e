/*
 * Base RecyclerView adapter that keeps entities in the list handed to its constructor and binds
 * each row by passing that entity to an EntityBinder. The list is shared: items exposes it
 * directly, and accept appends to it without notifying the adapter.
 */
package com.meldaro.diaries.adapters

import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.holders.EntityBinder
import com.meldaro.diaries.entities.Entity

abstract class EntityListAdapter<T : Entity>(private val mEntities: MutableList<T>) :
    RecyclerView.Adapter<EntityBinder<in T>>() {

    fun setItems(items: List<T>) {
        mEntities.clear()
        mEntities.addAll(items)
        notifyDataSetChanged()
    }

    val items: MutableList<T>
        get() = mEntities

    override fun getItemCount(): Int {
        return mEntities.size
    }

    override fun onBindViewHolder(holder: EntityBinder<in T>, position: Int) {
        holder.bind(mEntities[position])
    }

    fun getItem(position: Int): T {
        return mEntities[position]
    }

    fun accept(t: T?): Int {
        return if (t == null) {
            -1
        } else {
            mEntities.add(t)
            // indexOf returns the first equal element, so if t was already present, the earlier
            // position comes back instead of the new last one.
            mEntities.indexOf(t)
        }
    }

    fun findPositionById(entityId: Long): Int {
        for ((pos, entity) in mEntities.withIndex()) {
            if (entity.id == entityId) return pos
        }
        return -1
    }

    fun indexOfItem(item: T): Int {
        return mEntities.indexOf(item)
    }
}
