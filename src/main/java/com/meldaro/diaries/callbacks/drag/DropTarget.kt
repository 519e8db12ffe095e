package com.meldaro.diaries.callbacks.drag

import android.graphics.Rect

/**
 * A drop target exposes its bounds and whether the drag currently hovers over it. The drag calls
 * hover when it enters, cancelHover when it leaves, and drop on release over it.
 */
interface DropTarget {

    val rect: Rect

    val isActive: Boolean

    fun hover()

    fun cancelHover()

    fun drop()
}
