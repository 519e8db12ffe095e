/*
 * Runs a three-page tutorial on top of TutorialActivity by supplying page and status-bar colours,
 * inflating each page, and letting the user build a list of profile cards on the second page.
 * Avatar callbacks write the picked bitmap into whatever card the adapter reports as current. When
 * the tutorial finishes, the last page shows a spinner, navigation is locked and, if any cards
 * exist, DefaultEventsTask runs with them before the main activity opens. The adapter is lateinit
 * and assigned only when the second page is created, so the avatar and finish callbacks depend on
 * that page having been built.
 */
package com.meldaro.diaries.ui.activities.tutorial.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meldaro.diaries.adapters.profile.ProfileCardAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.ui.activities.tutorial.DefaultEventsTask
import com.meldaro.diaries.ui.activities.tutorial.TutorialActivity
import com.meldaro.diaries.ui.activities.tutorial.decoration.HeaderItemDecoration
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.ViewHelper
import com.meldaro.library.utils.views.NonSwipeableViewPager
import java.io.File
import kotlinx.android.synthetic.main.layout_tutorial_page_2_new.view.*
import me.relex.circleindicator.CircleIndicator

class TutorialActivity2 : TutorialActivity(){

    /**
     * Assigned in setupProfilesList; reading it before the second page is inflated throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var adapter: ProfileCardAdapter

    /**
     * Index i colours page i, and the size matches getPages; the third page reuses the
     * tutorial_page_4 colour.
     */
    override fun pageColors(): IntArray
        =  intArrayOf(
                ContextCompat.getColor(this, R.color.tutorial_page_1),
                ContextCompat.getColor(this, R.color.tutorial_page_2),
                ContextCompat.getColor(this, R.color.tutorial_page_4)
        )

    /**
     * Status-bar colours, one per page, in the same order as pageColors.
     */
    override fun statusBarColors(): IntArray {
        return intArrayOf(
                ContextCompat.getColor(this, R.color.tutorial_page_1_statusbar),
                ContextCompat.getColor(this, R.color.tutorial_page_2_statusbar),
                ContextCompat.getColor(this, R.color.tutorial_page_4_statusbar)
        )
    }

    /**
     * Must match the branches in createPage and the length of both colour arrays, because any
     * other index makes createPage throw.
     */
    override fun getPages(): Int {
        return 3
    }

    override fun onPageChanged(position: Int, state: Int) {}

    override fun createPage(page: Int, container: ViewGroup): View {
        return when (page) {
            0 -> layoutInflater.inflate(R.layout.layout_tutorial_page_1, container, false)
            1 -> {
                val view = layoutInflater.inflate(R.layout.layout_tutorial_page_2_new, container, false)
                setupProfilesList(view)
                view
            }
            // The third page reuses the page-4 layout with new text, and its spinner stays hidden
            // until onTutorialFinished shows it.
            2 -> {
                val view = layoutInflater.inflate(R.layout.layout_tutorial_page_4, container, false)
                view.findViewById<TextView>(R.id.tutorial_text_4).setText(R.string.tutorial_page_4_new)
                view.findViewById<ContentLoadingProgressBar>(R.id.progress_bar).hide()
                view
            }
            else -> throw IllegalArgumentException("No page for index " + page)
        }
    }

    private fun setupProfilesList(view: View) {
        adapter = ProfileCardAdapter(this)
        view.tutorial_profiles_list.let {
            it.adapter = adapter
            it.addItemDecoration(HeaderItemDecoration(this@TutorialActivity2, it, R.layout.view_tutorial_profiles_header))
        }
        // Keeps the add button in step with the list, but it is rechecked only on insertions and
        // removals, not on item changes.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) {
                updateAddButtonState()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                updateAddButtonState()
            }

            private fun updateAddButtonState() {
                // Without the purchase flag, one card leaves the button enabled (1 < 2), and
                // adding a second disables it (2 < 2 is false).
                view.tutorial_profiles_add.isEnabled = AppPreferences.clearPurchased(this@TutorialActivity2)
                        || adapter.itemCount < 2
            }
        })
        view.findViewById<View>(R.id.tutorial_profiles_add).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Hides the keyboard and drops focus so that no card's input is still active while
                // the list changes.
                ViewHelper.hideKeyboard(this@TutorialActivity2.currentFocus)
                currentFocus?.let { it.clearFocus() }
                // accept returns the index where the new item was placed; when that is 1, the new
                // item is the second entry, so item 0 is rebound as well.
                val position = adapter.accept(TutorialProfileItem())
                if (position == 1) adapter.notifyItemChanged(0)
                adapter.notifyItemInserted(position)
                view.tutorial_profiles_list.scrollToPosition(position)
            }
        })
    }

    /**
     * Updates both the visible image and the item's photo, so the bitmap travels with
     * adapter.items into DefaultEventsTask.
     */
    override fun setAvatarBitmap(bitmap: Bitmap) {
        adapter.getImageView()?.setImageBitmap(bitmap)
        adapter.getProfile()?.photo = bitmap
    }

    /**
     * A null path or a missing file leaves the card unchanged, and the file is deleted after it is
     * read. BitmapFactory returns null when decoding fails, which then clears the image.
     */
    override fun showAvatarFromFile(path: String?) {
        if (path != null) {
            val file = File(filesDir, path)
            if (file.exists()) {
                val avatarBitmap = BitmapFactory.decodeFile(file.absolutePath)
                adapter.getImageView()?.setImageBitmap(avatarBitmap)
                adapter.getProfile()?.photo = avatarBitmap
                file.delete()
            }
        }
    }

    /**
     * These views are found from the activity's whole hierarchy, so the third page's text and
     * spinner are reachable here.
     */
    override fun onTutorialFinished() {
        findViewById<TextView>(R.id.tutorial_text_4).visibility = View.INVISIBLE
        findViewById<ContentLoadingProgressBar>(R.id.progress_bar).show()
        findViewById<TextView>(R.id.tutorial_button_skip).visibility = View.INVISIBLE
        findViewById<FloatingActionButton>(R.id.tutorial_button_next).visibility = View.INVISIBLE
        findViewById<CircleIndicator>(R.id.indicator).visibility = View.INVISIBLE
        // Locks the pager so the user cannot swipe away while the profiles are being processed.
        findViewById<NonSwipeableViewPager>(R.id.view_pager).setPagingEnabled(false)
        AnalyticsTracker.trackEvent(this, "tutorial", AppHelper.createArgsBundle("result", "tutorial_completed"))
        if (adapter.itemCount != 0) {
            DefaultEventsTask(this@TutorialActivity2, adapter.items) {
                // Relies on the task having stored at least one profile, because a null
                // firstProfile throws here.
                AppPreferences.setCurrentProfileId(this@TutorialActivity2, HelperFactory.getHelper().firstProfile!!.id)
                HelperFactory.getHelper().createDefaultWidgetsToDashboard()
                openMainActivity()
            }.execute()
        } else
            openMainActivity()

    }
}
