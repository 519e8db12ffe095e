package com.meldaro.diaries.callbacks.drag

import android.graphics.Rect

/**
 * A drop target exposes its bounds and whether the drag currently hovers over it.
 */
interface DropTarget : DragListener {

    val rect: Rect

    val isActive: Boolean
}
