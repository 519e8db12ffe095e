package com.meldaro.diaries.scroll

import com.google.android.material.appbar.AppBarLayout
import kotlin.math.abs

/** Listener implementation to track appbar scroll state changes  */
abstract class AppBarStateListener : AppBarLayout.OnOffsetChangedListener {

    /**
     * Starts as IDLE, so a first offset partway through the scroll fires no callback.
     */
    private var current = ScrollState.IDLE

    /**
     * Fires onStateChanged only when the state actually changes, not on every offset.
     */
    override fun onOffsetChanged(layout: AppBarLayout, offset: Int) {
        if (offset == 0) {
            if (current !== ScrollState.EXPANDED) {
                current = ScrollState.EXPANDED
                onStateChanged(layout, ScrollState.EXPANDED)
            }
        } else if (abs(offset) >= layout.totalScrollRange) {
            if (current !== ScrollState.COLLAPSED) {
                current = ScrollState.COLLAPSED
                onStateChanged(layout, ScrollState.COLLAPSED)
            }
        } else {
            if (current !== ScrollState.IDLE) {
                current = ScrollState.IDLE
                onStateChanged(layout, ScrollState.IDLE)
            }
        }
    }

    /**
     * Called whenever the appbar scroll state changes.
     *
     * @param layout the appbar
     * @param state the new state
     */
    abstract fun onStateChanged(layout: AppBarLayout, state: ScrollState)

    enum class ScrollState {
        EXPANDED, COLLAPSED, IDLE
    }
}
