/*
 * Template for dialog fragments: onCreateView inflates the subclass's layoutResId, and
 * onViewCreated passes that view to setupView.
 */
package com.meldaro.diaries.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Inflates layoutResId and hands the new view to setupView.
 */
abstract class BaseShareDialog : DialogFragment() {

    abstract val layoutResId: Int

    abstract fun setupView(view: View)

    /**
     * Inflated with attachToRoot false, because the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutResId, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setupView(view)
    }

    fun dismissDialog() {
        dismiss()
    }
}
