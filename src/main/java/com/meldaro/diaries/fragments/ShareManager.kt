package com.meldaro.diaries.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.preferences.AppPreferences

/**
 * Shares the app through a chooser. Opened as a screen, it starts the chooser once and leaves the
 * back stack again.
 */
class ShareManager : Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) share(requireContext())
        parentFragmentManager.popBackStack()
    }

    companion object {

        // Marks the app as shared, which stops the share prompt of the tasks list
        fun share(context: Context) {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.share_app_text, "https://play.google.com/store/apps/details?id=" + context.packageName))
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.navigation_menu_share)))
            AppPreferences.setShared(context)
        }
    }
}
