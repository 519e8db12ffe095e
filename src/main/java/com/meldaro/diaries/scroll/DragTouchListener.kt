/*
 * Drags an image view inside a circle around the touched view's centre and reports overlap to
 * registered drop targets. A down event starts a drag only when it lands in the drag view's hit
 * rectangle, and the radius and start position are taken then. Each move centres the drag view on
 * the finger, clamped to the circle, updates hover states and hides the view while a target is
 * active. Release or cancel drops onto overlapped targets, then returns the view to its start
 * position.
 */
package com.meldaro.diaries.scroll

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import com.meldaro.diaries.callbacks.drag.DropTarget
import com.meldaro.diaries.ui.views.alarm.DragImageView
import kotlin.math.roundToInt

class DragTouchListener(private val dragView: DragImageView, private val margin: Int) : View.OnTouchListener {

    private val targets: MutableList<DropTarget> = mutableListOf()

    private var startX = -1f
    private var startY = -1f
    private var radius = -1f

    /**
     * isDrop is true only on release; only then does an overlapped target get drop and the drag
     * view hide.
     */
    private fun updateTargets(isDrop: Boolean) {
        val rect = Rect()
        dragView.getHitRect(rect)
        for (target in targets) {
            // The isActive checks make hover run only for a target that is not yet active and
            // cancelHover only for an active one, so repeated moves do not repeat them.
            if (Rect.intersects(rect, target.rect)) {
                if (!target.isActive) {
                    target.hover()
                }
                if (isDrop) {
                    target.drop()
                    dragView.visibility = View.INVISIBLE
                }
            } else {
                if (target.isActive) {
                    target.cancelHover()
                }
            }
        }
    }

    private fun isInside(view: View, x: Float, y: Float): Boolean {
        val rect = Rect()
        view.getHitRect(rect)
        return rect.contains(x.roundToInt(), y.roundToInt())
    }

    private fun moveTo(view: View, endX: Float, endY: Float) {
        dragView.visibility = View.VISIBLE

        // These place the drag view's centre on the touch point and are used only when the touch
        // lies within the radius.
        val dx = endX - dragView.width / 2f
        val dy = endY - dragView.height / 2f

        val centerX = view.width / 2
        val centerY = view.height / 2
        val currentX = endX - centerX
        val currentY = endY - centerY

        // Keep the dragged view inside the circle of the given radius around the view's center
        if (Math.pow(currentX.toDouble(), 2.0) + Math.pow(currentY.toDouble(), 2.0) > Math.pow(radius.toDouble(), 2.0)) {
            // Projects the touch onto the circle: radius 100 and offset (120, 160) give distance
            // 200 and scale 0.5, so the drag view's centre sits at offset (60, 80).
            val scale = radius / Math.sqrt((currentX * currentX + currentY * currentY).toDouble())
            dragView.x = (centerX + currentX * scale).toFloat() - dragView.width / 2f
            dragView.y = (centerY + currentY * scale).toFloat() - dragView.height / 2f
        } else {
            dragView.x = dx
            dragView.y = dy
        }
        updateTargets(false)
        var visibleDragView = true
        for (target in targets) {
            if (target.isActive) {
                visibleDragView = false
                break
            }
        }
        if (!visibleDragView) {
            dragView.visibility = View.INVISIBLE
        }
    }

    fun addTarget(target: DropTarget) {
        targets.add(target)
    }

    override fun onTouch(view: View, event: MotionEvent): Boolean {
        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                if (!isInside(dragView, event.x, event.y)) {
                    // Returning false declines the gesture, so its later move and up events are
                    // not sent to this listener.
                    return false
                }
                // With a view 300 pixels wide and margin 20, the radius is (300 - 40) / 2 = 130.
                radius = (view.width - margin * 2) / 2f
                startX = dragView.x
                startY = dragView.y
                dragView.notifyDragDrop()
                moveTo(view, event.x, event.y)
            }
            event.action == MotionEvent.ACTION_MOVE -> {
                moveTo(view, event.x, event.y)
            }
            event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL -> {
                updateTargets(true)
                dragView.x = startX
                dragView.y = startY
                startX = -1f
                startY = -1f
                dragView.notifyDragCancel()
            }
        }
        return true
    }
}
