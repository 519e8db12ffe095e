/*
 * Shows the share prompt as a borderless dialog. onCreateDialog strips the title bar and window
 * background, and setupView fills dialog_share with an icon and school-year text. The button
 * closes the dialog before starting the share through ShareManager.
 */
package com.meldaro.diaries.share.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.fragments.ShareManager
import com.meldaro.diaries.util.UiHelper

class ShareDialogFragment : BaseShareDialog() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to run before any content is added to the dialog, so it follows
        // straight after the base dialog is created.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    override val layoutResId: Int
        get() = R.layout.dialog_share

    override fun setupView(view: View) {
        // The share icon goes in the right-hand drawable slot, after the button text.
        view.findViewById<Button>(R.id.dialog_share_button).setCompoundDrawablesWithIntrinsicBounds(
            null, null, AppCompatResources.getDrawable(
                context!!, R.drawable.menu_share
            ), null
        )
        view.findViewById<TextView>(R.id.dialog_share_text).text = getString(
            R.string.share_dialog,
            UiHelper.getSchoolYear()
        )
        view.findViewById<Button>(R.id.dialog_share_button).setOnClickListener {
            dismissDialog()
            ShareManager.share(context!!)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
