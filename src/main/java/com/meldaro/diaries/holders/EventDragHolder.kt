package com.meldaro.diaries.holders

import android.view.View
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.entry.EventListener

/**
 * An event row whose handle (event_drag) starts a drag; the adapter wires the handle.
 */
class EventDragHolder(view: View, listener: EventListener) : EventViewHolder(view, listener) {

    val dragHandle: View = view.findViewById(R.id.event_drag)

    init {
        dragHandle.visibility = View.VISIBLE
    }
}
