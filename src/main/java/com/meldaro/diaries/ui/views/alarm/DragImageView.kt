package com.meldaro.diaries.ui.views.alarm

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.meldaro.diaries.callbacks.drag.DragCallbacks

class DragImageView @JvmOverloads
constructor(context: Context,
            attrs: AttributeSet? = null,
            defStyle: Int = 0) : AppCompatImageView(context, attrs, defStyle) {
    var dragListener: DragCallbacks? = null

    // A cancelled drag maps to onDragCancelled. With no listener set, the call does nothing.
    fun notifyDragCancel() {
        if (dragListener != null) {
            dragListener!!.onDragCancelled()
        }
    }

    // A drop maps to onDragDropped. With no listener set, the call does nothing.
    fun notifyDragDrop() {
        if (dragListener != null) {
            dragListener!!.onDragDropped()
        }
    }
}
