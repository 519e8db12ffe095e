// Stand-in for com.ortiz.touchview.TouchImageView: an ImageView showing its picture fitted to the
// view, which the user can pinch-zoom, drag while zoomed and double-tap to zoom in or back out.
package com.ortiz.touchview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

open class TouchImageView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {

    private var currentZoom = 1f
    private val zoom = Matrix()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy((currentZoom * detector.scaleFactor).coerceIn(1f, MAX_ZOOM) / currentZoom, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoom.postTranslate(-distanceX, -distanceY)
            updateMatrix()
            return true
        }

        // The new zoom is applied at once and a drag ends when the finger lifts; the library
        // animates double-tap zoom and flings.
        override fun onDoubleTap(e: MotionEvent): Boolean {
            zoomBy((if (currentZoom > 1f) 1f else DOUBLE_TAP_ZOOM) / currentZoom, e.x, e.y)
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageBitmap(bm: Bitmap?) {
        super.setImageBitmap(bm)
        currentZoom = 1f
        zoom.reset()
        updateMatrix()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateMatrix()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // a zoomed picture keeps its drags; a fitted one lets a pager swipe
        parent?.requestDisallowInterceptTouchEvent(currentZoom > 1f)
        return true
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        currentZoom *= factor
        zoom.postScale(factor, factor, focusX, focusY)
        updateMatrix()
    }

    // Fits the picture to the view, applies the zoom, then keeps the picture over the view's edges
    private fun updateMatrix() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val fit = Matrix().apply {
            setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        }
        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        Matrix(fit).apply { postConcat(zoom) }.mapRect(bounds)
        zoom.postTranslate(correction(bounds.left, bounds.right, width.toFloat()), correction(bounds.top, bounds.bottom, height.toFloat()))
        imageMatrix = fit.apply { postConcat(zoom) }
    }

    private fun correction(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - end - start) / 2f
        start > 0f -> -start
        end < size -> size - end
        else -> 0f
    }

    private companion object {
        /**
         * Zoom stays between 1 and these fixed values here, while the library lets the app set its
         * minimum and maximum zoom.
         */
        const val MAX_ZOOM = 4f
        const val DOUBLE_TAP_ZOOM = 2.5f
    }
}
