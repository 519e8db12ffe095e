// Stand-in for com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx: Material's
// BottomNavigationView plus helpers for icon sizes and margins, label/shift modes, the selected
// index and item lookup, all done through Material's public API. Material's own resources are
// looked up by name, as they are merged into the app's resources.
package com.ittianyu.bottomnavigationviewex

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView

open class BottomNavigationViewEx(context: Context, attrs: AttributeSet?) :
    BottomNavigationView(context, attrs) {

    private var shifting = false

    private val itemViews: List<View>
        get() = (menuView as ViewGroup).let { menu -> (0 until menu.childCount).map { menu.getChildAt(it) } }

    private fun iconOf(itemView: View): ImageView = itemView.findViewById<ImageView>(material("navigation_bar_item_icon_view", "id"))!!

    private fun material(name: String, type: String): Int = resources.getIdentifier(name, type, context.packageName)

    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()

    fun enableShiftingMode(enable: Boolean): BottomNavigationViewEx = apply {
        shifting = enable
        labelVisibilityMode = if (enable) LABEL_VISIBILITY_SELECTED else LABEL_VISIBILITY_LABELED
        isItemHorizontalTranslationEnabled = enable
    }

    /** Turning it off gives the selected and other labels one text size, so nothing scales or shifts. */
    fun enableAnimation(enable: Boolean): BottomNavigationViewEx = apply {
        if (!enable) {
            val appearance = itemTextAppearanceInactive.takeIf { it != 0 }
                ?: material("TextAppearance.MaterialComponents.Caption", "style")
            itemTextAppearanceInactive = appearance
            itemTextAppearanceActive = appearance
        }
    }

    fun setTextVisibility(visible: Boolean): BottomNavigationViewEx = apply {
        labelVisibilityMode = when {
            !visible -> LABEL_VISIBILITY_UNLABELED
            shifting -> LABEL_VISIBILITY_SELECTED
            else -> LABEL_VISIBILITY_LABELED
        }
    }

    fun setIconVisibility(visible: Boolean): BottomNavigationViewEx = apply {
        itemViews.forEach { iconOf(it).visibility = if (visible) View.VISIBLE else View.GONE }
    }

    /** Size of every icon, in dp. */
    fun setIconSize(dpSize: Float): BottomNavigationViewEx = apply { itemIconSize = dp(dpSize) }

    /** Size of the icon at [index], in dp. */
    fun setIconSizeAt(index: Int, width: Float, height: Float): BottomNavigationViewEx = apply {
        val icon = iconOf(getBottomNavigationItemView(index))
        icon.layoutParams = icon.layoutParams.also {
            it.width = dp(width)
            it.height = dp(height)
        }
    }

    /** Distance in px from each item's top to its (unselected) icon. */
    fun setIconsMarginTop(marginTop: Int): BottomNavigationViewEx = apply {
        // the item view puts its icon this far below its padding; the padding makes up the rest
        val iconMargin = resources.getDimensionPixelSize(material("design_bottom_navigation_margin", "dimen"))
        itemViews.forEach { it.setPadding(it.paddingLeft, marginTop - iconMargin, it.paddingRight, it.paddingBottom) }
    }

    /** Selects the item at [index] as a tap would, listeners included. */
    fun setCurrentItem(index: Int): BottomNavigationViewEx = apply { selectedItemId = menu.getItem(index).itemId }

    fun getCurrentItem(): Int = (0 until menu.size()).firstOrNull { menu.getItem(it).itemId == selectedItemId } ?: -1

    fun getMenuItemPosition(item: MenuItem): Int =
        (0 until menu.size()).firstOrNull { menu.getItem(it).itemId == item.itemId } ?: -1

    fun getBottomNavigationItemView(position: Int): BottomNavigationItemView =
        (menuView as ViewGroup).getChildAt(position) as BottomNavigationItemView
}
