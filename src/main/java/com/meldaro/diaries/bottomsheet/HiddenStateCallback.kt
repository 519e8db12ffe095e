/*
 * Turns bottom-sheet state changes into a single onHidden call that fires only for STATE_HIDDEN
 * and ignores slide progress.
 */
package com.meldaro.diaries.bottomsheet

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

abstract class HiddenStateCallback : BottomSheetBehavior.BottomSheetCallback() {
    abstract fun onHidden()

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            onHidden()
        }
    }

    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }

}
