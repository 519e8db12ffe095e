package com.meldaro.diaries.adapters.events

import androidx.recyclerview.widget.DiffUtil
import com.meldaro.diaries.entities.event.Event

/**
 * Rows are the same event when the ids match; they are redrawn when the events differ.
 */
class EventDiffCallback : DiffUtil.ItemCallback<Event>() {

    override fun areItemsTheSame(oldItem: Event, newItem: Event) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Event, newItem: Event) = oldItem == newItem
}
