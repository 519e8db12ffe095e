/*
 * Receives hover, hover-cancelled and dropped notifications for a drag target.
 */
package com.meldaro.diaries.callbacks.drag

interface DragListener {

    fun onHoverCancelled()

    fun onDropped()

    fun onHovered()
}
