/*
 * Hosts a paged tutorial; subclasses supply the pages, the finish action and the page-change
 * handling. initViews fills a non-swipeable ViewPager through an adapter that asks createPage for
 * each view. It also wires Skip, Next and a circle indicator, and blends the background and status
 * bar colours while pages scroll. Skip creates default notes and dashboard widgets on a background
 * task and then opens MainActivity. Next moves one page forward, or calls onTutorialFinished on
 * the last page.
 */
package com.meldaro.diaries.ui.activities.tutorial

import android.os.Build
import android.content.Intent
import android.animation.ArgbEvaluator
import android.graphics.drawable.Animatable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.components.other.PageChangeListener
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.activities.edit.BaseProfileEditActivity
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.Logger
import com.meldaro.diaries.util.ViewHelper
import com.meldaro.library.utils.views.NonSwipeableViewPager
import me.relex.circleindicator.CircleIndicator

abstract class TutorialActivity : BaseProfileEditActivity() {

    /**
     * Page count for the adapter; it is also used as the offscreen limit, so every page stays
     * created once built.
     */
    abstract fun getPages(): Int

    abstract fun createPage(position: Int, container: ViewGroup): View

    abstract fun onTutorialFinished()

    abstract fun onPageChanged(position: Int, state: Int)

    override val layoutResId: Int get() {
        return R.layout.activity_tutorial
    }

    /**
     * The status bar colour can only be set on Lollipop and later; on older versions this does
     * nothing.
     */
    private fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
    }

    /**
     * Background colours indexed by page. When there are more pages than colours, onPageScrolled
     * keeps the last colour for the later pages.
     */
    open fun pageColors(): IntArray {
        return intArrayOf(
                ContextCompat.getColor(this, R.color.tutorial_page_1),
                ContextCompat.getColor(this, R.color.tutorial_page_2),
                ContextCompat.getColor(this, R.color.tutorial_page_3),
                ContextCompat.getColor(this, R.color.tutorial_page_4)
        )
    }

    open fun statusBarColors(): IntArray {
        return intArrayOf(
                ContextCompat.getColor(this, R.color.tutorial_page_1_statusbar),
                ContextCompat.getColor(this, R.color.tutorial_page_2_statusbar),
                ContextCompat.getColor(this, R.color.tutorial_page_3_statusbar),
                ContextCompat.getColor(this, R.color.tutorial_page_4_statusbar)
        )
    }

    /**
     * The tutorial is marked as shown before MainActivity starts, and this activity is finished so
     * Back does not return to it.
     */
    fun openMainActivity() {
        AppPreferences.setTutorialShown(this)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun initViews() {
        AnalyticsTracker.trackEvent(this,
                "tutorial",
                AppHelper.createArgsBundle("result", "tutorial_started"))

        val viewPager = findViewById<NonSwipeableViewPager>(R.id.view_pager)
        viewPager.offscreenPageLimit = getPages()
        if (AppPreferences.isTesting(this)) {
            viewPager.setSlowSpeed(20)
        } else {
            viewPager.setSlowSpeed(800)
        }
        viewPager.adapter = object : androidx.viewpager.widget.PagerAdapter() {
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun getCount(): Int {
                return getPages()
            }

            // Each page object is its own view, so an identity check is enough to match them.
            override fun isViewFromObject(view: View, obj: Any): Boolean {
                return view === obj
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = createPage(position, container)
                container.addView(view)
                return view
            }
        }

        val pageColors = pageColors()
        val statusBarColors = statusBarColors()

        findViewById<TextView>(R.id.tutorial_button_skip).setOnClickListener {
            AnalyticsTracker.trackEvent(this@TutorialActivity,
                    "tutorial",
                    AppHelper.createArgsBundle("result", "tutorial_skipped"))

            // The database work runs off the main thread, and openMainActivity is called inside
            // the same callback after it.
            CallbackTask {
                HelperFactory.getHelper().generateDefaultNotes()
                HelperFactory.getHelper().createDefaultWidgetsToDashboard()

                openMainActivity()
            }.execute()
        }

        findViewById<FloatingActionButton>(R.id.tutorial_button_next).setOnClickListener {
            // On the last page, Next finishes the tutorial; any exception from onTutorialFinished
            // is only logged, and the pager stays where it is.
            if (viewPager.currentItem == viewPager.adapter!!.count - 1) {
                try {
                    onTutorialFinished()
                } catch (ex: Exception) {
                    Logger.logException(ex)
                }
            } else {
                ViewHelper.instance.hideKeyboard(viewPager)
                viewPager.setCurrentItem(viewPager.currentItem + 1, true)
            }
        }

        findViewById<CircleIndicator>(R.id.indicator).setViewPager(viewPager)

        // Sets the first page's status bar colour up front, because onPageScrolled has not run
        // yet.
        setStatusBarColor(statusBarColors[0])
        viewPager.addOnPageChangeListener(object : PageChangeListener() {
            private val evaluator = ArgbEvaluator()
            // Records whether the last page was selected, so the reverse FAB animation plays only
            // when leaving it.
            private var isLastPage = false

            override fun onPageScrollStateChanged(state: Int) {
                if (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_DRAGGING) {
                    ViewHelper.instance.hideKeyboard(viewPager)
                }

                // Subclasses get the current item and the new scroll state on every state change,
                // not only when a page is selected.
                this@TutorialActivity.onPageChanged(viewPager.currentItem, state)
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // Blends this page's colour into the next one by the scroll fraction. For example,
                // position 1 at offset 0.5 gives the colour halfway between pageColors[1] and
                // pageColors[2]. On the last page, or past the end of the colour arrays, the
                // colour at the last usable index is held.
                if (position < viewPager.adapter!!.count - 1 && position < pageColors.size - 1) {
                    viewPager.setBackgroundColor(evaluator.evaluate(
                            positionOffset,
                            pageColors[position],
                            pageColors[position + 1]) as Int)

                    setStatusBarColor(evaluator.evaluate(
                            positionOffset,
                            statusBarColors[position],
                            statusBarColors[position + 1]) as Int)

                } else {
                    viewPager.setBackgroundColor(pageColors[Math.min(position, pageColors.size - 1)])
                    setStatusBarColor(statusBarColors[Math.min(position, pageColors.size - 1)])
                }
            }

            override fun onPageSelected(position: Int) {
                // Reaching the last page starts the clock animation and morphs the FAB icon;
                // leaving it plays the reverse morph.
                if (position == viewPager.adapter!!.count - 1) {
                    isLastPage = true
                    findViewById<ImageView>(R.id.tutorial_clock).drawable.let { drawable -> (drawable as Animatable).start() }
                    animateFab(R.drawable.tutorial_fab_avd)
                } else if (isLastPage) {
                    isLastPage = false
                    animateFab(R.drawable.tutorial_fab_avd_back)
                }
            }

            // The new icon is an animated drawable, so it must be started after it is set to play
            // at all.
            private fun animateFab(iconResId: Int) {
                findViewById<FloatingActionButton>(R.id.tutorial_button_next).setImageResource(iconResId)
                (findViewById<ImageButton>(R.id.tutorial_button_next).drawable as Animatable).start()
            }
        })
    }

    /**
     * Name under which this screen is reported.
     */
    override val screenName: String get() {
        return "tutorial"
    }
}
