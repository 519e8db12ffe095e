/*
 * Receives notice that a drag was either dropped or cancelled.
 */
package com.meldaro.diaries.callbacks.drag

interface DragCallbacks {

    fun onDragDropped()

    fun onDragCancelled()
}
