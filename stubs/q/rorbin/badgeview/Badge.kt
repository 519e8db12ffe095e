// Stand-in for q.rorbin.badgeview's Badge: the handle of a badge bound to a view.
package q.rorbin.badgeview

interface Badge {
    /** Moves the badge in from the target's top-right corner, in dp when [isDpValue], else in px. */
    fun setGravityOffset(offsetX: Float, offsetY: Float, isDpValue: Boolean): Badge

    fun hide(animate: Boolean)
}
