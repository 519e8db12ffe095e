package com.meldaro.diaries.bottomsheet

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior

// Opens the bottom sheet fully once the content view has been laid out
internal class ExpandSheetTask(private val behavior: CoordinatorLayout.Behavior<*>) : Runnable {
    /**
     * The cast requires a BottomSheetBehavior. The caller checks this before posting.
     */
    override fun run() {
        (behavior as BottomSheetBehavior<*>).setState(BottomSheetBehavior.STATE_EXPANDED)
    }
}
