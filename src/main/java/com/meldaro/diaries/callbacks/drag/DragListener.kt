package com.meldaro.diaries.callbacks.drag

/**
 * All three callbacks take no arguments.
 */
interface DragListener {

    fun onDragStart()

    fun onHoverEnter()

    fun onDragEnd()
}
