/*
 * Serves as the base for list screens that share one layout, with a recycler, progress bar and
 * empty view, and that keep the list's bottom margin in step with the host's collapsing app bar.
 * An offset listener recomputes that margin on each app bar scroll; onAttach registers it,
 * onDetach removes it, and setupViews registers it again only when no app bar reference is held.
 * Subclasses supply the empty-state text and loadData, which resume calls.
 */
package com.meldaro.diaries.navigation.list

import android.content.Context
import android.widget.FrameLayout
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.google.android.material.appbar.AppBarLayout
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.ProfileListener
import com.meldaro.diaries.callbacks.Resumable
import com.meldaro.diaries.scroll.AppBarStateListener
import com.meldaro.diaries.ui.base.BaseFragment
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport

abstract class EntityListFragment: BaseFragment(), ProfileListener, Resumable {

    /**
     * Holds the host's app bar; onDetach dereferences it with !!, so it throws if app_bar was
     * never found.
     */
    private var appBarLayout: AppBarLayout? = null
    private val appBarListener = object: AppBarStateListener() {
        override fun onStateChanged(appBarLayout: AppBarLayout, state: ScrollState) {

        }

        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            super.onOffsetChanged(appBarLayout, verticalOffset)
            // Offset callbacks can still arrive when the fragment is not added, so the margin
            // update is skipped then.
            if (isAdded) {
                val view = view!!
                val layoutParams = view.layoutParams as FrameLayout.LayoutParams
                // Bottom margin is app bar height minus toolbar height plus the offset, which is
                // zero or negative; e.g. 300 - 100 + (-50) gives 150, and fully collapsed at -200
                // gives 0.
                layoutParams.bottomMargin = ((appBarLayout.height - activity!!.findViewById<Toolbar>(R.id.toolbar).height) + verticalOffset)
                view.layoutParams = layoutParams
            }
        }
    }

    override fun getTitle(): Int {
        return 0
    }

    @LayoutRes
    override fun getLayoutId(): Int {
        return R.layout.fragment_entity
    }

    override fun setupViews() {
        if (appBarLayout == null) {
            appBarLayout = activity!!.findViewById<AppBarLayout?>(R.id.app_bar)
            // Removing before adding keeps the listener from being registered twice.
            appBarLayout!!.removeOnOffsetChangedListener(appBarListener)
            appBarLayout!!.addOnOffsetChangedListener(appBarListener)
        }
        with(view!!) {
            findViewById<RecyclerViewEmptySupport>(R.id.entity_recycler).setProgressBar(findViewById(R.id.progress_bar))
            findViewById<RecyclerViewEmptySupport>(R.id.entity_recycler).setEmptyView(findViewById(R.id.empty_view))
            // Only the empty text varies per subclass; the image is the same for all.
            findViewById<AppCompatTextView>(R.id.empty_view_text).setText(getEmptyTextResId())
            findViewById<AppCompatImageView>(R.id.empty_view_image).setImageResource(R.drawable.empty_list_reminders)
        }
    }

    @StringRes
    abstract fun getEmptyTextResId(): Int

    abstract fun loadData()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        appBarLayout = activity!!.findViewById<AppBarLayout?>(R.id.app_bar)
        appBarLayout?.addOnOffsetChangedListener(appBarListener)
    }

    override fun onDetach() {
        super.onDetach()
        // Unregisters so the app bar no longer calls into a detached fragment.
        appBarLayout!!.removeOnOffsetChangedListener(appBarListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun resume() {
        // Each resume reloads the list through the subclass.
        loadData()
    }
}
