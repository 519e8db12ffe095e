/*
 * Common fragment base that sets up each screen in lifecycle order. onAttach applies the saved
 * locale and sets the activity title. onCreateView calls setupNavigation and then inflates
 * getLayoutId, and onViewCreated calls setupViews once the layout exists. Subclasses post work to
 * the shared handler, and onDestroyView removes every pending post so none runs against destroyed
 * views.
 */
package com.meldaro.diaries.ui.base

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.meldaro.diaries.callbacks.Checkable
import com.meldaro.diaries.callbacks.Titled
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.library.utils.LocaleUtils

abstract class BaseFragment : Fragment(), Titled, Checkable {
    protected val handler = Handler()

    @LayoutRes
    abstract fun getLayoutId(): Int

    open fun setupViews() {}

    /**
     * Runs as the view is created, for screens that change the activity's navigation while shown.
     */
    open fun setupNavigation() {}

    override fun isChecked(): Boolean {
        return false
    }

    override fun onAttach(context: Context) {
        LocaleUtils.setLocale(context, AppPreferences.getLocale(context))
        activity?.setTitle(getTitle())
        super.onAttach(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setupNavigation()
        return inflater.inflate(getLayoutId(), container, false)
    }

    override fun onDestroyView() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // setupViews runs here, after inflation, so the synthetic view references subclasses use
        // are available.
        setupViews()
    }
}
