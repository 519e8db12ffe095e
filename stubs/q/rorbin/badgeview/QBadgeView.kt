// Stand-in for q.rorbin.badgeview's QBadgeView: a view that, once bound to a target, draws a small
// red dot at the target's top-right corner. It lives in the overlay of the target (or of the
// target's parent when the target is not a ViewGroup), so the layout is left untouched.
package q.rorbin.badgeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup

open class QBadgeView(context: Context) : View(context), Badge {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFE84E40.toInt() }
    private val density = context.resources.displayMetrics.density
    private var offsetX = density
    private var offsetY = density
    private var target: View? = null
    private val follower = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> place() }

    fun bindTarget(targetView: View): Badge {
        hide(false)
        target = targetView
        targetView.addOnLayoutChangeListener(follower)
        host()?.overlay?.add(this)
        place()
        return this
    }

    override fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge {
        this.offsetX = if (isDpValue) offsetX * density else offsetX
        this.offsetY = if (isDpValue) offsetY * density else offsetY
        invalidate()
        return this
    }

    override fun hide(animate: Boolean) {
        target?.removeOnLayoutChangeListener(follower)
        host()?.overlay?.remove(this)
        target = null
    }

    private fun host(): ViewGroup? = target as? ViewGroup ?: target?.parent as? ViewGroup

    // Covers the target's bounds in the host's coordinates
    private fun place() {
        val t = target ?: return
        if (host() === t) layout(0, 0, t.width, t.height) else layout(t.left, t.top, t.right, t.bottom)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = 4 * density
        canvas.drawCircle(width - offsetX - radius, offsetY + radius, radius, paint)
    }
}
