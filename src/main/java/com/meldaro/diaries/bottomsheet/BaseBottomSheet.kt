/*
 * Base for the app's bottom sheets, where a subclass gives the layout id, fills the views and
 * clears its cache. setupDialog inflates the layout and calls setupContent before making it the
 * dialog content. It then finds the sheet's BottomSheetBehavior through the parent's layout
 * params. Hiding the sheet dismisses the fragment, and a posted task expands it fully.
 */
package com.meldaro.diaries.bottomsheet

import android.app.Dialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.meldaro.diaries.bills.R

abstract class BaseBottomSheet : BottomSheetDialogFragment() {

    override fun setupDialog(dialog: Dialog, style: Int) {
        super.setupDialog(dialog, style)
        // Let the sheet appear over the lock screen and keep the screen on
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The view is filled by the subclass before it is attached to the dialog.
        val contentView = LayoutInflater.from(context).inflate(getLayoutId(), null)
        setupContent(contentView)
        dialog.setContentView(contentView)
        // After setContentView the content view sits inside the sheet container, whose
        // CoordinatorLayout params carry the behavior.
        val parent = contentView.parent as View
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(object : HiddenStateCallback() {
                override fun onHidden() {
                    // Allowing state loss lets the dismiss go through even after the fragment's
                    // state has been saved.
                    dismissAllowingStateLoss()
                }
            })
            // Posting delays the expand until the view has been attached and laid out.
            contentView.post(ExpandSheetTask(behavior))
        }
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation
    }

    abstract fun setupContent(view: View)

    abstract fun clearCache()

    abstract fun getLayoutId(): Int

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
