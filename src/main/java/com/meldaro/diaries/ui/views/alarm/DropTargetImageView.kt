package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.meldaro.diaries.callbacks.drag.DragListener
import com.meldaro.diaries.callbacks.drag.DropTarget

class DropTargetImageView @JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : AppCompatImageView(context, attrs, defStyle), DropTarget {

    private var dragListener: DragListener? = null
    private var hovered = false

    // Clears hover and calls the listener's onHoverCancelled, which in AlarmControlView removes the
    // target highlight.
    override fun cancelHover() {
        hovered = false
        if (dragListener != null) {
            dragListener!!.onHoverCancelled()
        }
    }

    override val isActive: Boolean
        get() = hovered

    // Clears hover before calling onDropped, which in AlarmControlView runs the target's
    // action.
    override fun drop() {
        hovered = false
        if (dragListener != null) {
            dragListener!!.onDropped()
        }
    }

    // Sets hover and calls onHovered, which in AlarmControlView highlights the target.
    override fun hover() {
        hovered = true
        if (dragListener != null) {
            dragListener!!.onHovered()
        }
    }

    // Hit rectangle in the parent's coordinates. A new Rect is returned on every call.
    override val rect: Rect
        get() {
            val rect = Rect()
            getHitRect(rect)
            return rect
        }

    fun setDragListener(dragListener: DragListener?) {
        this.dragListener = dragListener
    }
}
