package com.meldaro.diaries.components.other.fab

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.getbase.floatingactionbutton.FloatingActionsMenu

/**
 * Floating actions menu that can be taken off the screen; hiding collapses it first.
 */
class HideableFABMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null)
    : FloatingActionsMenu(context, attrs) {

    fun hide() {
        collapse()
        visibility = View.GONE
    }

    fun show() {
        visibility = View.VISIBLE
    }
}
