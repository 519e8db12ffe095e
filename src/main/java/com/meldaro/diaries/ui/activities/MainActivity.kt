/*
 * Hosts the app's main screen: it stacks fragments in one container under a collapsing app bar, a
 * bottom navigation bar, a profile carousel with a matching toolbar spinner, and a floating action
 * menu. Navigation taps, launch intents and public calls from fragments all go through
 * addFragment, whose fragments are tagged by class name. backStackListener then updates the FAB,
 * the app bar, the title and analytics for whichever fragment is on top. Profile changes from the
 * carousel, the spinner or an intent end in switchProfile, which stores the id and notifies every
 * ProfileListener fragment. Purchase callbacks and an optional daily auto-backup, started from a
 * delayed Handler message, run beside the UI and are torn down in onDestroy.
 */
package com.meldaro.diaries.ui.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.format.DateUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.azoft.carousellayoutmanager.CarouselZoomPostLayoutListener
import com.azoft.carousellayoutmanager.CenterScrollListener
import com.getbase.floatingactionbutton.FloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.HistoryAdapter
import com.meldaro.diaries.adapters.ProfileArrayAdapter
import com.meldaro.diaries.adapters.ProfileReorderAdapter
import com.meldaro.diaries.components.behaviors.DisableCollapseBehavior
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.callbacks.Checkable
import com.meldaro.diaries.callbacks.Dismissible
import com.meldaro.diaries.callbacks.NavigationScreen
import com.meldaro.diaries.callbacks.ProfileListener
import com.meldaro.diaries.callbacks.Resumable
import com.meldaro.diaries.callbacks.Titled
import com.meldaro.diaries.callbacks.selection.SelectionTracker
import com.meldaro.diaries.components.layoutmanagers.FixedSpeedCarouselLayoutManager
import com.meldaro.diaries.scroll.AppBarStateListener
import com.meldaro.diaries.components.other.AlphaForegroundColorSpan
import com.meldaro.diaries.components.other.DisableScrollCoordinatorLayout
import com.meldaro.diaries.components.other.fab.HideableFABMenu
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.defaults.DefaultTasksLoader
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.logic.firebase.NotificationWarningManager
import com.meldaro.diaries.logic.schedule.ReminderScheduler
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.services.ads.AdManager
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.cloud.drive.DriveBackupManager
import com.meldaro.diaries.backup.ui.BackupFragment
import com.meldaro.diaries.services.billing.PurchaseCallback
import com.meldaro.diaries.services.billing.PurchaseManager
import com.meldaro.diaries.reminders.schedule.EventScheduler
import com.meldaro.diaries.ui.activities.edit.EditNoteActivity
import com.meldaro.diaries.ui.activities.edit.reminders.EditReminderActivity
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialActivity2
import com.meldaro.diaries.history.filter.HistoryFilterFragment
import com.meldaro.diaries.history.filter.MainDashboardFragment
import com.meldaro.diaries.history.filter.NavigationMenuFragment
import com.meldaro.diaries.ui.fragments.navigation.events.BaseEventsFragment
import com.meldaro.diaries.navigation.list.NotesListFragment
import com.meldaro.diaries.navigation.list.RemindersListFragment
import com.meldaro.diaries.navigation.list.TasksListFragment
import com.meldaro.diaries.purchase.PurchaseFragment
import com.meldaro.diaries.fragments.SettingsFragment
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.DateHelper
import com.meldaro.diaries.util.FlavorChecker
import com.meldaro.diaries.util.Logger
import com.meldaro.diaries.util.ViewHelper
import q.rorbin.badgeview.Badge
import java.util.Calendar
import java.util.Date

class MainActivity : BaseActivity(), PurchaseCallback {
    private val titleBuilder = SpannableStringBuilder()
    private val titleSpan = AlphaForegroundColorSpan(Color.WHITE)
    /**
     * Kept in a field so onDestroy can remove it from the app bar's queue if the activity dies
     * before the post runs.
     */
    private var pendingRunnable: Runnable? = null
    private var badgeView: Badge? = null
    /**
     * True only while the app bar is collapsed over a dashboard or events screen. It decides
     * whether the profile spinner replaces the title.
     */
    private var collapseEnabled = false
    /**
     * Starts at -1, so the first back stack change counts as growth. Comparing it with the new
     * count tells a push from a pop.
     */
    private var lastBackStackCount = -1
    private var presenter: PurchaseManager? = null
    private var initialized = false
    /**
     * The nav id the activity treats as current. Reselecting it is caught in navigationListener,
     * and an emptied back stack resets it to navigation_main.
     */
    private var selectedNavItem = R.id.navigation_main
    private var profileSpinnerAdapter: ProfileArrayAdapter? = null
    /**
     * Lets onResume skip the first call, which comes right after setupViews built the fragments.
     */
    private var firstResume = true
    /**
     * Last profile position applied, shared by the carousel and the spinner. It starts at -1, so
     * the first idle carousel position always differs and switches the profile.
     */
    private var selectedProfilePosition = -1
    /**
     * Created as a field during construction, so the Handler is bound to the main thread's looper,
     * and snackbars and fragment adds inside it run on the UI thread.
     */
    private val autoBackupHandler: Handler = object : Handler() {
        override fun dispatchMessage(msg: Message) {
            when (msg.what) {
                // Message 145 is the only code handled. It is queued by setupViews and removed by
                // onDestroy, and the auto-backup preference is read again here at delivery time.
                145 -> if (AppPreferences.instance.isBackupAuto(applicationContext)) {
                    // A missing or unparseable stored date gives null, and the backup then runs.
                    val lastBackupDate: Date? = DateHelper.instance.parseDateTime(AppPreferences.instance.getString(
                        applicationContext,
                        getString(R.string.key_backup_last_date),
                        null
                    ))
                    if (lastBackupDate != null) {
                        val calendar = Calendar.getInstance()
                        // Skips when the last backup is less than a day old. For example, a backup
                        // 20 hours ago is skipped, while one 30 hours ago goes ahead.
                        if (calendar.timeInMillis - lastBackupDate.time < DateUtils.DAY_IN_MILLIS) {
                            Logger.instance.logMessage("Autobackup skipped")
                            return
                        }
                    }
                    Logger.instance.logMessage("Starting autoBackup")
                    val driveBackupManager = DriveBackupManager(null, applicationContext)
                    // The runnable handed to synchronize shows the failed-backup snackbar, and its
                    // details action opens BackupFragment with the default animation.
                    driveBackupManager.synchronize(Runnable { Snackbar.make(
                        findViewById<Toolbar>(R.id.toolbar),
                        applicationContext.getString(R.string.backup_autobackup_failed),
                        Snackbar.LENGTH_LONG
                    ).setAction(R.string.common_details) { addFragment(BackupFragment(), false, true, true, false) }.show() })
                }
            }
        }
    }
    /**
     * A nav id's index in this list is what updateNavIconSize receives as the item position.
     * navigation_menu sits at index 4, the index used by showMenu and showStartupFragment.
     */
    private val navigationIds = listOf(
        R.id.navigation_main, R.id.navigation_tasks, R.id.navigation_notes,
        R.id.navigation_reminders, R.id.navigation_menu
    )
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener ic@{ item: MenuItem ->
        val id = item.itemId
        // Reselecting the current tab adds nothing. The return value then follows the add-menu
        // backdrop's visibility.
        if (id == selectedNavItem) {
            return@ic isAddMenuShown
        }
        selectedNavItem = id
        // Icon sizing and FAB collapse happen before the fragment switch, so the bar reflects the
        // tap right away.
        updateNavIconSize(navigationIds.indexOf(selectedNavItem))
        findViewById<HideableFABMenu>(R.id.main_fab_menu).collapse()
        when (id) {
            R.id.navigation_tasks -> {
                // List tabs hide the spinner unless the bar is collapsed over a profile screen,
                // and they leave the app bar scrollable.
                setAppBarCollapsible(!collapseEnabled, false)
                addFragment(TasksListFragment(), true, true, false, false)
                return@ic true
            }
            R.id.navigation_notes -> {
                setAppBarCollapsible(!collapseEnabled, false)
                addFragment(NotesListFragment(), true, true, false, false)
                return@ic true
            }
            R.id.navigation_reminders -> {
                setAppBarCollapsible(!collapseEnabled, false)
                addFragment(RemindersListFragment(), true, true, false, false)
                return@ic true
            }
            R.id.navigation_main -> {
                setAppBarCollapsible(!collapseEnabled, false)
                // Main pops every back stack entry. That leaves the dashboard, which setupViews
                // added without a back stack entry.
                popToTop()
                return@ic true
            }
            R.id.navigation_menu -> {
                // The menu tab always hides the spinner and locks the app bar against scrolling.
                setAppBarCollapsible(true, true)
                addFragment(NavigationMenuFragment(), true, true, false, false)
                return@ic true
            }
        }
        false
    }

    private val appBarListener: AppBarStateListener = object : AppBarStateListener() {
        override fun onStateChanged(
            appBarLayout: AppBarLayout,
            state: AppBarStateListener.ScrollState
        ) {
            // Only the dashboard and events screens may show the spinner in the collapsed bar. For
            // every other screen the flag stays false.
            collapseEnabled = (state == AppBarStateListener.ScrollState.COLLAPSED
                    && (currentFragment is MainDashboardFragment || currentFragment is BaseEventsFragment))
            updateProfileSpinner(collapseEnabled)
        }
    }
    private val noopListener = object {
        fun onToggle(enabled: Boolean) {}
        fun onMessage(message: String?, flag: Boolean) {}
        fun onChange(changed: Boolean) {}
    }
    private val gdprConfig = GdprConfig()
    private val backStackListener = FragmentManager.OnBackStackChangedListener {
        val currentEntryCount = supportFragmentManager.backStackEntryCount
        // An empty back stack means only the root dashboard remains, so the bottom bar is moved
        // back to Main without firing its listener.
        if (currentEntryCount == 0) {
            selectedNavItem = R.id.navigation_main
            syncNavigationSelection()
        }
        val fragment = currentFragment
        // The FAB menu is shown only for a Checkable fragment that reports checked, and never for
        // HistoryFilterFragment.
        if (fragment !is Checkable || !fragment.isChecked() || fragment is HistoryFilterFragment) {
            findViewById<HideableFABMenu>(R.id.main_fab_menu)?.hide()
            findViewById<FloatingActionsMenu>(R.id.main_fab_menu)?.setEnabled(false)
        } else {
            findViewById<HideableFABMenu>(R.id.main_fab_menu)?.show()
            findViewById<FloatingActionsMenu>(R.id.main_fab_menu)?.setEnabled(true)
        }
        // Analytics records a screen only when the stack grew or kept its size. Pops back to an
        // earlier screen and the dashboard are not recorded.
        if (lastBackStackCount <= currentEntryCount && fragment !is MainDashboardFragment) {
            AnalyticsTracker.trackScreen(
                this@MainActivity,
                fragment!!.javaClass.simpleName,
                fragment::class
            )
        }
        // Profile-aware screens expand the bar, or show the spinner if it is already collapsed.
        // Other screens collapse the bar.
        if (fragment is ProfileListener) {
            if (collapseEnabled) {
                updateProfileSpinner(true)
            } else {
                findViewById<AppBarLayout>(R.id.app_bar).setExpanded(true, true)
            }
            setAppBarCollapsible(!collapseEnabled, false)
        } else {
            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false, true)
        }
        if (fragment is Titled) {
            setTitle(fragment.getTitle())
        }
        // A fragment uncovered by a pop gets resume(), because it was never re-added.
        if (lastBackStackCount > currentEntryCount && fragment is Resumable) {
            fragment.resume()
        }
        invalidateOptionsMenu()
        // Up is shown only from the second stack entry on. A single entry directly above the
        // dashboard is left to the bottom bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(currentEntryCount > 1)
        lastBackStackCount = currentEntryCount
    }

    private val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.container)

    private fun setTitleSpanAlpha(alpha: Float) {
        titleSpan.setAlpha(alpha)
        // The span is reset over the whole current text on each call, so appended text is covered
        // too.
        titleBuilder.setSpan(titleSpan, 0, titleBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        supportActionBar?.title = titleBuilder
    }

    private fun addFabItem(@IdRes fabId: Int, @DrawableRes iconResId: Int, action: Runnable, title: String? = null) {
        val fab = findViewById<HideableFABMenu>(R.id.main_fab_menu).findViewById<FloatingActionButton>(fabId)
        val drawable = ContextCompat.getDrawable(this, iconResId)
        // Each icon is tinted white before it is set.
        DrawableCompat.setTint(drawable!!, ContextCompat.getColor(this, R.color.white))
        if (title != null) {
            fab.setTitle(title)
        }
        fab.setImageDrawable(drawable)
        fab.setOnClickListener {
            action.run()
            // The menu collapses 400 ms after the action, after the launch has started.
            findViewById<HideableFABMenu>(R.id.main_fab_menu).postDelayed({ findViewById<HideableFABMenu>(R.id.main_fab_menu).collapse() }, 400L)
        }
    }

    private fun scheduleProfileScroll(profileId: Long) {
        // Scrolls only when the profile differs from the stored one. The carousel's idle listener
        // then performs the switch. Posting waits for the switcher's pending layout.
        if (AppPreferences.instance.getCurrentProfileId(this) != profileId) {
            findViewById<RecyclerView>(R.id.profile_switcher).post { scrollProfileSwitcher(profileId) }
        }
    }

    private fun scrollToSelectedProfile(adapter: ProfileReorderAdapter, layoutManager: FixedSpeedCarouselLayoutManager) {
        val position = adapter.findPositionById(AppPreferences.instance.getCurrentProfileId(this))
        // If the stored profile id is not in the list, the first item is shown and its id is
        // stored as current.
        if (position < 0) {
            layoutManager.scrollToPosition(0)
            AppPreferences.instance.setCurrentProfileId(this, adapter.getItem(0).id)
        } else {
            layoutManager.scrollToPosition(position)
        }
    }

    private fun switchProfile(profile: Profile) {
        AppPreferences.instance.setCurrentProfileId(this, profile.id)
        scrollProfileSwitcher(profile.id)
        // Every attached ProfileListener fragment is told, including those under the top of the
        // stack.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is ProfileListener) {
                fragment.onProfileSelected(profile)
            }
        }
    }

    private fun scrollProfileSwitcher(profileId: Long) {
        // A smooth scroll, so the carousel's scroll listener fires again when it settles.
        findViewById<RecyclerView>(R.id.profile_switcher).smoothScrollToPosition((findViewById<RecyclerView>(R.id.profile_switcher).adapter as ProfileReorderAdapter).findPositionById(profileId))
    }

    private fun <T> launchWithTransition(view: View, cls: Class<T>, requestCode: Int, openTaskEdit: Boolean) {
        startActivityWithTransition(view, cls, requestCode, openTaskEdit)
    }

    private fun updateNavIconSize(selectedIndex: Int) {
        // Every icon is reset to 28 and then only the selected position is enlarged to 35, so a
        // previously enlarged icon shrinks back.
        findViewById<BottomNavigationViewEx>(R.id.navigation).setIconSize(28f)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setIconSizeAt(selectedIndex, 35f, 35f)
    }

    private fun animateFabBackground(show: Boolean) {
        // Held here: once removed from its parent, the menu can no longer be found by id.
        val menu = findViewById<HideableFABMenu>(R.id.main_fab_menu)
        val layout = menu.layoutParams as ViewGroup.LayoutParams
        findViewById<CoordinatorLayout>(R.id.main_fab_background_layout).setPadding(0, 0, 0, 0)
        // The backdrop fades to 1 or 0 over 300 ms. Its start alpha is set to the opposite end in
        // onAnimationStart.
        findViewById<View>(R.id.main_fab_background).animate().alpha((if (show) 1 else 0).toFloat()).setDuration(300L).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (!show) {
                    // On hide, the menu goes back into the main coordinator only after the fade
                    // ends, so it stays above the backdrop while fading.
                    findViewById<CoordinatorLayout>(R.id.main_fab_background_layout).removeView(menu)
                    findViewById<DisableScrollCoordinatorLayout>(R.id.coordinator_layout).addView(menu, layout)
                }
                findViewById<CoordinatorLayout>(R.id.main_fab_background_layout).setVisibility(if (show) View.VISIBLE else View.GONE)
            }

            override fun onAnimationStart(animation: Animator) {
                if (show) {
                    // On show, the menu moves into the backdrop layout before the fade, so the dim
                    // layer is drawn behind it.
                    findViewById<DisableScrollCoordinatorLayout>(R.id.coordinator_layout).removeView(menu)
                    findViewById<CoordinatorLayout>(R.id.main_fab_background_layout).addView(menu, layout)
                }
                findViewById<CoordinatorLayout>(R.id.main_fab_background_layout).setVisibility(View.VISIBLE)
                findViewById<View>(R.id.main_fab_background).setAlpha((if (!show) 1 else 0).toFloat())
            }
        }).start()
    }

    fun popToTop() {
        // A null name with the inclusive flag pops every entry, leaving only fragments added
        // without a back stack entry.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    private val isAddMenuShown: Boolean
        get() = findViewById<View>(R.id.add_menu_background).visibility == View.VISIBLE

    private fun resumeFragments() {
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is Resumable) {
                fragment.resume()
            }
        }
    }

    private fun syncNavigationSelection() {
        // The listener is detached while the selection is set in code, so navigationListener does
        // not add a fragment a second time.
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
        findViewById<BottomNavigationView>(R.id.navigation).setSelectedItemId(selectedNavItem)
        updateNavIconSize(navigationIds.indexOf(selectedNavItem))
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)
    }

    fun <T> startActivityWithTransition(view: View, cls: Class<T>, requestCode: Int, openTaskEdit: Boolean) {
        val intent = Intent(this, cls)
        val compat = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view,
            "transition")
        val posArray = intArrayOf(0, 0)
        // The view's window coordinates go to the started activity as the reveal origin. For
        // example, a FAB at (900, 1600) sends x=900 and y=1600.
        view.getLocationInWindow(posArray)
        intent.putExtra("com.meldaro.diaries.extra_circular_reveal_x", posArray[0])
        intent.putExtra("com.meldaro.diaries.extra_circular_reveal_y", posArray[1])
        // The add-task flag is set only when both openTaskEdit is set and request code 103 is
        // used. The task FAB passes true and the reminder FAB passes false.
        if (openTaskEdit && requestCode == 103) {
            intent.putExtra("add_task", true)
        }
        ActivityCompat.startActivityForResult(this, intent, requestCode, compat.toBundle())
    }

    fun switchFragment(fragment: Fragment, index: Int, navId: Int, profileId: Long, reloadEvents: Boolean = true) {
        // The add runs in a posted message after the listener is detached. The fragment therefore
        // lands after the current event finishes, and the bar is then synced without re-firing.
        if (findViewById<BottomNavigationViewEx>(R.id.navigation).getCurrentItem() != index) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
            Handler().post {
                addFragment(fragment, true, true, false, false)
                selectedNavItem = navId
                syncNavigationSelection()
            }
        } else if (supportFragmentManager.backStackEntryCount > 1) {
            // When the tab is already current, the stack is popped back to the entry named by the
            // fragment's class, keeping that entry (flag 0).
            findViewById<RecyclerView>(R.id.profile_switcher).post { supportFragmentManager.popBackStack(fragment.javaClass.name, 0) }
        }
        scheduleProfileScroll(profileId)
        // This checks the fragment on top now, before the posted add runs.
        if (reloadEvents && currentFragment is BaseEventsFragment) {
            (currentFragment as BaseEventsFragment).loadData()
        }
    }

    fun addFragment(
        fragment: Fragment,
        fromMenu: Boolean = true,
        addToBackStack: Boolean = true,
        animate: Boolean = false,
        newAnimation: Boolean = false
    ) {
        val topFragment = currentFragment
        // If the top fragment already has the same class, nothing is added. That blocks duplicates
        // from repeated taps.
        if (topFragment == null || fragment.javaClass.name != topFragment.javaClass.name) {
            if (fromMenu) {
                // Menu-driven adds first clear the stack, so the new screen sits directly above
                // the root dashboard.
                popToTop()
            }
            val transaction = supportFragmentManager.beginTransaction()
            if (animate) {
                transaction.setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit)
            }
            if (newAnimation) {
                // When both flags are set, this second call replaces the first set of animations.
                transaction.setCustomAnimations(R.anim.fragment_enter_new, R.anim.fragment_exit_new, R.anim.fragment_pop_enter_new, R.anim.fragment_pop_exit_new)
            }
            // The class name serves as both tag and back stack name. showStartupFragment's tag
            // lookup and switchFragment's named pop rely on this.
            transaction.add(R.id.container, fragment, fragment.javaClass.name)
            if (addToBackStack) {
                transaction.addToBackStack(fragment.javaClass.name)
            }
            transaction.commit()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun setupViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).setExpandedTitleColor(Color.TRANSPARENT)
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(appBarListener)
        when {
            // A first run with no events opens the tutorial and finishes. The return skips all
            // remaining setup. If events already exist, the tutorial is just marked shown.
            !AppPreferences.instance.isTutorialShown(this) -> if (HelperFactory.getHelper().sizeOfEvents() == 0L) {
                val intent = Intent(this, TutorialActivity2::class.java)
                startActivity(intent)
                finish()
                return
            } else {
                AppPreferences.instance.setTutorialShown(this)
            }
            else -> if (FlavorChecker.instance.isHabitsTrackerFlavor()
                && AppPreferences.instance.getLong(
                    this,
                    "default_tasks_profile_id",
                    -1L
                ) == -1L
            ) {
                // Runs once for the habits flavor, while no default-tasks profile id is stored.
                // The loader's callback refreshes profiles unless the activity is finishing.
                var preinstalledTasks = resources.getStringArray(R.array.preinstalled_tasks)
                val loader = DefaultTasksLoader(
                    AppPreferences.instance.getPrefs(this)
                ) { if (!isFinishing) refreshProfiles() }
                // The last ten entries are dropped. For example, 15 preinstalled tasks load only
                // the first 5, while 10 or fewer load unchanged.
                if (preinstalledTasks.size > 10) {
                    preinstalledTasks = preinstalledTasks.sliceArray(0 until preinstalledTasks.size - 10)
                }
                loader.execute(*preinstalledTasks)
            }
        }
        presenter = PurchaseManager(this)
        if (!presenter!!.isBillingReady) {
            markInitialized()
        }
        // Missed events are saved and completed reminders marked before reminders are rescheduled.
        EventScheduler.instance.saveMissedEvents()
        HelperFactory.getHelper().markCompletedReminders()
        ReminderScheduler().schedule(this)
        supportFragmentManager.addOnBackStackChangedListener(backStackListener)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(navigationListener)
        findViewById<BottomNavigationViewEx>(R.id.navigation).enableShiftingMode(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setIconVisibility(true)
        findViewById<BottomNavigationViewEx>(R.id.navigation).enableAnimation(false)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setTextVisibility(true)
        findViewById<BottomNavigationViewEx>(R.id.navigation).setIconsMarginTop(resources.getDimensionPixelSize(R.dimen.navigation_icon_margin_top))
        updateNavIconSize(0)
        val dashboardFragment = MainDashboardFragment()
        // The dashboard is added without a back stack entry, so pops can never remove it.
        addFragment(dashboardFragment, false, false, false, false)
        supportActionBar?.title = null
        pendingRunnable = Runnable {
            refreshProfiles()
            dashboardFragment.refresh()
        }
        // Posted to the app bar so the profile carousel and dashboard refresh after the first
        // layout.
        findViewById<AppBarLayout>(R.id.app_bar).post(pendingRunnable)
        // A handled intent is cleared so it is not handled again. The warning, rate, news and GDPR
        // notifications are shown only on a plain launch.
        if (handleIntent(intent)) {
            setIntent(null)
        } else {
            NotificationWarningManager.showManufacturerWarning(this)
            NotificationWarningManager.showRateNotification(this)
            NotificationWarningManager.showNewsNotification(this)
            NotificationWarningManager.showGdprNotification(this)
        }
        if (AppPreferences.instance.isBackupAuto(this)) {
            // The backup check waits one second after setup.
            autoBackupHandler.sendEmptyMessageDelayed(145, 1000L)
        }
        findViewById<View>(R.id.main_fab_background).setOnClickListener {
            if (findViewById<FloatingActionsMenu>(R.id.main_fab_menu).isExpanded) {
                findViewById<HideableFABMenu>(R.id.main_fab_menu).collapse()
            }
        }
        addFabItem(R.id.fab_create_note, R.drawable.navigation_icon_notes, Runnable {
            AnalyticsTracker.trackEvent(this, "main_screen", AppHelper.instance.createArgsBundle("fab_click", "screen_note"))
            // Notes use request code 106 and reminders use 103. Only the task FAB, also on 103,
            // passes the add-task flag.
            launchWithTransition(findViewById(R.id.fab_create_note), EditNoteActivity::class.java, 106, false)
        })
        addFabItem(R.id.fab_create_task, R.drawable.format_list_checkbox, Runnable {
            AnalyticsTracker.trackEvent(this, "main_screen", AppHelper.instance.createArgsBundle("fab_click", "screen_task"))
            launchWithTransition(findViewById(R.id.fab_create_task), EditReminderActivity::class.java, 103, true)
        }, String.format("%s / %s", getString(R.string.fab_create_task), getString(R.string.main_add_event)))
        addFabItem(R.id.fab_create_reminder, R.drawable.navigation_icon_reminders, Runnable {
            AnalyticsTracker.trackEvent(this, "main_screen", AppHelper.instance.createArgsBundle("fab_click", "screen_reminder"))
            launchWithTransition(findViewById(R.id.fab_create_reminder), EditReminderActivity::class.java, 103, false)
        })
        findViewById<HideableFABMenu>(R.id.main_fab_menu).setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
            override fun onMenuExpanded() {
                animateFabBackground(true)
            }

            override fun onMenuCollapsed() {
                animateFabBackground(false)
            }
        })
    }

    fun refreshProfiles() {
        // The safe casts are null on the first call, which builds the adapters. Later calls refill
        // the existing ones.
        val profileAdapter = findViewById<RecyclerView>(R.id.profile_switcher).adapter as? ProfileReorderAdapter
        val spinnerAdapter = findViewById<Spinner>(R.id.users_list_spinner).adapter as? ProfileArrayAdapter
        val profileList = mutableListOf<Profile>()
        // An "all" entry is prepended only when more than one profile exists, and the spinner is
        // enabled only then.
        val showFilter = HelperFactory.getHelper().sizeOf(Profile::class) > 1
        if (showFilter) {
            profileList.add(Profile(getString(R.string.main_list_filter_all)))
        }
        profileList.addAll(HelperFactory.getHelper().profiles)
        findViewById<Spinner>(R.id.users_list_spinner).setEnabled(showFilter)
        if (profileAdapter != null) {
            profileAdapter.setItems(profileList)
            val profileLayoutManager = findViewById<RecyclerView>(R.id.profile_switcher).layoutManager as FixedSpeedCarouselLayoutManager
            scrollToSelectedProfile(profileAdapter, profileLayoutManager)
            // The layout manager scroll and this RecyclerView scroll both target the stored
            // profile's position.
            findViewById<RecyclerView>(R.id.profile_switcher).scrollToPosition(profileAdapter.findPositionById(AppPreferences.instance.getCurrentProfileId(this)))
        } else {
            val pagerAdapter =
                ProfileReorderAdapter(this, R.layout.item_profile_pager, profileList)
            pagerAdapter.clickListener = object :
                Callback.Consumer<Profile> {
                override fun accept(profile: Profile) {
                    // A tap on a profile only scrolls to it. The idle scroll listener performs the
                    // switch.
                    findViewById<RecyclerView>(R.id.profile_switcher).smoothScrollToPosition(pagerAdapter.indexOfItem(profile))
                }
            }
            val layoutManager = FixedSpeedCarouselLayoutManager(RecyclerView.HORIZONTAL)
            layoutManager.setPostLayoutListener(CarouselZoomPostLayoutListener())
            // The carousel shows up to five items.
            layoutManager.setMaxVisibleItems(5)
            // The starting position is set before the layout manager is attached.
            scrollToSelectedProfile(pagerAdapter, layoutManager)
            findViewById<RecyclerView>(R.id.profile_switcher).layoutManager = layoutManager
            findViewById<RecyclerView>(R.id.profile_switcher).adapter = pagerAdapter
            findViewById<RecyclerView>(R.id.profile_switcher).setHasFixedSize(true)
            findViewById<RecyclerView>(R.id.profile_switcher).addOnScrollListener(CenterScrollListener())
            findViewById<RecyclerView>(R.id.profile_switcher).addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    val scrolledPosition = layoutManager.getCenterItemPosition()
                    // A profile switch happens only when scrolling stops on a new center item.
                    // Stopping on the same item again does nothing.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && scrolledPosition != selectedProfilePosition) {
                        selectedProfilePosition = scrolledPosition
                        switchProfile(pagerAdapter.getItem(scrolledPosition))
                    }
                }
            })
        }
        if (spinnerAdapter != null) {
            spinnerAdapter.clear()
            spinnerAdapter.addAll(profileList)
        } else {
            profileSpinnerAdapter = object : ProfileArrayAdapter(this, profileList) {
                override val layoutResId: Int
                    get() = R.layout.item_main_profile_spinner
            }
            findViewById<Spinner>(R.id.users_list_spinner).adapter = profileSpinnerAdapter
            findViewById<Spinner>(R.id.users_list_spinner).setOnItemSelectedListener(object :
                SelectionTracker() {
                private var firstSelectionHandled = false
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    super.onItemSelected(parent, view, position, id)
                    // The first callback, fired when the adapter is set, is ignored.
                    if (!firstSelectionHandled) {
                        firstSelectionHandled = true
                        deselect()
                    } else if (isSelected()) {
                        deselect()
                    } else {
                        // Only a user's pick reaches here. It records the position and switches to
                        // the chosen profile.
                        selectedProfilePosition = position
                        switchProfile(parent!!.adapter.getItem(position) as Profile)
                    }
                }
            })
        }
    }

    private fun markInitialized() {
        if (!initialized) {
            initialized = true
        }
    }

    fun setAppBarCollapsible(hideProfileSpinner: Boolean, locked: Boolean) {
        // A true first argument hides the spinner and restores the title. A false one leaves the
        // spinner as it is.
        if (hideProfileSpinner) {
            updateProfileSpinner(false)
        }
        val params = findViewById<AppBarLayout>(R.id.app_bar).layoutParams as CoordinatorLayout.LayoutParams
        (params.behavior as DisableCollapseBehavior).setScrollEnabled(!locked)
    }

    fun setAppBarExpanded(expanded: Boolean, animate: Boolean) {
        findViewById<AppBarLayout>(R.id.app_bar).setExpanded(expanded, animate)
    }

    /**
     * Tells that a feature needs the purchase; the action opens the purchase screen.
     */
    fun showPremiumRequired() {
        Snackbar.make(findViewById<Toolbar>(R.id.toolbar), R.string.warning_pro_feature, Snackbar.LENGTH_LONG)
            .setAction(R.string.navigation_menu_purchase) { showStartupFragment() }.show()
    }

    fun updateBadge(show: Boolean) {
        if (show && badgeView == null) {
            // The badge is created once, on the navigation_menu item. Later calls with true leave
            // the existing badge alone.
            badgeView = ViewHelper.instance.createBadge(findViewById<BottomNavigationViewEx>(R.id.navigation).getBottomNavigationItemView(findViewById<BottomNavigationViewEx>(R.id.navigation).getMenuItemPosition(findViewById<BottomNavigationView>(R.id.navigation).getMenu().findItem(R.id.navigation_menu)))).setGravityOffset(20.0f, 2.0f, true)
        } else if (!show && badgeView != null) {
            // false hides and drops the badge, so the next true creates a new one.
            badgeView!!.hide(false)
            badgeView = null
        }
    }

    fun updateProfileSpinner(show: Boolean) {
        if (show) {
            // The spinner takes the title's place while shown.
            supportActionBar!!.setDisplayShowTitleEnabled(false)
            val profileId: Long =
                    if (selectedProfilePosition == 0) -1L else AppPreferences.instance.getCurrentProfileId(this)

            val selection =
                AppHelper.instance.getSpinnerPositionForId(findViewById<Spinner>(R.id.users_list_spinner), profileId)
            if (findViewById<Spinner>(R.id.users_list_spinner).selectedItemPosition != selection) {
                (findViewById<Spinner>(R.id.users_list_spinner).onItemSelectedListener as? SelectionTracker)?.select()
                findViewById<Spinner>(R.id.users_list_spinner).setSelection(selection)
            } else {
                (findViewById<Spinner>(R.id.users_list_spinner).onItemSelectedListener as? SelectionTracker)?.deselect()
            }
            findViewById<Spinner>(R.id.users_list_spinner).setVisibility(View.VISIBLE)
        } else {
            findViewById<Spinner>(R.id.users_list_spinner).setVisibility(View.GONE)
            supportActionBar!!.setDisplayShowTitleEnabled(true)
        }
    }

    fun selectNotesNav() {
        // Sets the bottom bar position directly, with its listener attached.
        findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(navigationIds.indexOf(R.id.navigation_notes))
    }

    fun showStartupFragment() {
        // The bar is moved to item 4 only when no NavigationMenuFragment is attached.
        if (supportFragmentManager.findFragmentByTag(NavigationMenuFragment::class.java.name) == null) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(4)
        }
        // PurchaseFragment is added with the newer animation set. The stack is not cleared first.
        addFragment(PurchaseFragment(), false, true, false, true)
    }

    fun resumeCalendarFragments() {
        // Only MainDashboardFragment instances are resumed here. onResume resumes every Resumable.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is MainDashboardFragment) {
                fragment.resume()
            }
        }
    }

    fun showMenu() {
        // Does nothing if item 4 is already current.
        if (findViewById<BottomNavigationViewEx>(R.id.navigation).getCurrentItem() != 4) {
            findViewById<BottomNavigationViewEx>(R.id.navigation).setOnNavigationItemSelectedListener(null)
            Handler().post {
                setAppBarCollapsible(true, true)
                // Opens HistoryFilterFragment with the app bar locked, without clearing the stack.
                // The bar is then synced to the menu item.
                addFragment(HistoryFilterFragment(), false, true, false, false)
                selectedNavItem = R.id.navigation_menu
                syncNavigationSelection()
            }
        }
    }

    private fun handleIntent(intent: Intent?): Boolean {
        var handled = false
        if (intent != null) {
            val flags = intent.flags
            // Skip intents replayed from the recent tasks list
            if (flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) {
                if (Intent.ACTION_VIEW == intent.action) {
                }
                // Purchase, settings and show-today are exclusive, checked in that order. Each
                // extra is removed, so a redelivered intent does not repeat it.
                if (intent.getBooleanExtra("com.meldaro.diaries.start_purchase", false)) {
                    intent.removeExtra("com.meldaro.diaries.start_purchase")
                    val eventId = intent.getLongExtra("com.meldaro.diaries.event_id", -1L)
                    if (eventId != -1L) {
                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // The event id is cut to an int for the notification id. The group
                        // notifications are cancelled too.
                        notificationManager.cancel(eventId.toInt())
                        AppHelper.instance.cancelGroupNotifications(notificationManager)
                    }
                    showStartupFragment()
                    handled = true
                } else if (intent.getBooleanExtra("com.meldaro.diaries.start_settings", false)) {
                    intent.removeExtra(
                        "com.meldaro.diaries.start_settings"
                    )
                    if (supportFragmentManager.findFragmentByTag(NavigationMenuFragment::class.java.name) == null) {
                        findViewById<BottomNavigationViewEx>(R.id.navigation).setCurrentItem(4)
                    }
                    addFragment(SettingsFragment(), false, true, true, false)
                    handled = true
                } else if (intent.getBooleanExtra("com.meldaro.diaries.show_today", false)) {
                    NotificationManagerCompat.from(this).cancel(2147483645)
                    intent.removeExtra(
                        "com.meldaro.diaries.show_today"
                    )
                    // The history filter is reset and set to span the whole given day, from start
                    // of day to end of day, before showMenu opens the filter.
                    val date: Date? = DateHelper.instance.parseDateTime(intent.getStringExtra("com.meldaro.diaries.date"))
                    if (date != null) {
                        HistoryAdapter.filter.reset()
                        val startCalendar = DateHelper.instance.calendarOf(date)
                        DateHelper.instance.startOfDay(startCalendar)
                        HistoryAdapter.filter.startDate = startCalendar.time
                        val endCalendar = DateHelper.instance.calendarOf(date)
                        DateHelper.instance.endOfDay(endCalendar)
                        HistoryAdapter.filter.endDate = endCalendar.time
                        showMenu()
                    }
                    // The intent counts as handled even when the date does not parse.
                    handled = true
                }
                // Checked separately, so a profile id can come with any of the branches above.
                if (intent.hasExtra("com.meldaro.diaries.profile_id")) {
                    val profileId = intent.getLongExtra("com.meldaro.diaries.profile_id", -1L)
                    intent.removeExtra("com.meldaro.diaries.profile_id")
                    // The profile is used only if it is not -1 and the profile exists.
                    if (profileId != -1L && HelperFactory.getHelper().exists(profileId, Profile::class)) {
                        // Before the carousel exists, storing the id is enough, because
                        // refreshProfiles scrolls to the stored profile.
                        if (findViewById<RecyclerView>(R.id.profile_switcher).adapter != null) {
                            scrollProfileSwitcher(profileId)
                        } else {
                            AppPreferences.instance.setCurrentProfileId(this, profileId)
                        }
                    }
                    // Marked handled whenever the extra is present, even if the id is rejected.
                    handled = true
                }
            }
        }
        return handled
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // super hands the result to the fragment that asked for it, e.g. BackupFragment.
        super.onActivityResult(requestCode, resultCode, data)
        // The profile editor (101) returns OK after a profile was created, renamed or deleted
        if (requestCode == 101 && resultCode == RESULT_OK) refreshProfiles()
        // -1 is the value of RESULT_OK, so this runs for any successful request code, including
        // 101.
        if (resultCode == -1) {
            // If clearPurchased returns true, the purchase state is reported and the stack is
            // popped in a post. The ad setup below is skipped.
            if (AppPreferences.instance.clearPurchased(this)) {
                onPurchaseStateChanged(true)
                findViewById<Toolbar>(R.id.toolbar).post(this::popToTop)
                return
            }
            AdManager.setTestMode(false)
            AdManager.onCreate(this)
            AdManager.setTestMode(true)
            AdManager.showBanner(this)
        }
    }

    public override fun onBackPressed() {
        when {
            // Back first collapses an open FAB menu, then resyncs the bar if the add menu is
            // showing. It finishes only when the dashboard alone remains.
            findViewById<FloatingActionsMenu>(R.id.main_fab_menu).isExpanded -> findViewById<HideableFABMenu>(R.id.main_fab_menu).collapse()
            isAddMenuShown -> syncNavigationSelection()
            supportFragmentManager.backStackEntryCount == 0 -> finish()
            else -> {
                val fragment = currentFragment
                // A NavigationScreen gets a chance to close its filter. Only if it does not is the
                // back stack popped.
                if (fragment !is NavigationScreen || !fragment.closeFilterIfOpen()) {
                    super.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        // Listeners, the pending post and the queued backup message are removed before super, so
        // none can act on a destroyed activity.
        supportFragmentManager.removeOnBackStackChangedListener(backStackListener)
        findViewById<AppBarLayout>(R.id.app_bar).removeCallbacks(pendingRunnable)
        findViewById<AppBarLayout>(R.id.app_bar).removeOnOffsetChangedListener(appBarListener)
        AdManager.setTestMode(false)
        AdManager.onDestroy()
        if (presenter != null) {
            presenter!!.release()
        }
        autoBackupHandler.removeMessages(145)
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The result is ignored here, and the intent is not cleared as it is in setupViews.
        handleIntent(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // For Dismissible screens the result is isDismissible, and super is not called.
        if (item.itemId == android.R.id.home && currentFragment is Dismissible) {
            val fragment = currentFragment
            return (fragment as Dismissible).isDismissible
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows setupViews. Only later resumes refresh every Resumable
        // fragment.
        if (firstResume) {
            firstResume = false
        } else {
            resumeFragments()
        }
        AdManager.onStop(this)
    }

    override fun purchase(sku: String) {
        presenter?.purchase(sku)
    }

    override fun onPurchaseMessage(message: String?) {
        if (presenter != null) {
            presenter!!.sendMessage(message)
        }
    }

    override fun onPurchaseStateChanged(hasPurchased: Boolean) {
        // Callbacks that arrive while finishing are dropped.
        if (isFinishing) {
            return
        }
        if (hasPurchased) {
            // A purchase pauses and destroys ads. Without a purchase the activity is only marked
            // initialized.
            AdManager.onPause(this)
            AdManager.onDestroy()
        } else {
            markInitialized()
        }
    }

    override fun setTitle(titleId: Int) {
        // A title id of 0 becomes a null title.
        setTitle(if (titleId == 0) null else getString(titleId))
    }

    override fun setTitle(title: CharSequence?) {
        // An unchanged title is not rebuilt. A null or empty title becomes a single space, and the
        // current span alpha is kept.
        if (titleBuilder.toString() != title) {
            titleBuilder.clear()
            val text = title?.toString()
            if (text == null || text.length == 0) {
                titleBuilder.append(" ")
            } else {
                titleBuilder.append(title)
            }
            setTitleSpanAlpha(titleSpan.getAlpha())
        }
    }

    /**
     * Each property reads NotificationWarningManager again on every access. Nothing is cached.
     */
    class GdprConfig {

        val isGdprEnabled: Boolean
            get() = NotificationWarningManager.isGdprLongText

        val gdprNoButtonColor: String
            get() = NotificationWarningManager.getRemoteConfigString("gdpr_button_no_color")

        val gdprNoButtonText: String
            get() = NotificationWarningManager.getRemoteConfigString("gdpr_button_no_text")

        val gdprYesButtonText: String
            get() = NotificationWarningManager.getRemoteConfigString("gdpr_button_yes_text")

        val gdprYesButtonColor: String
            get() = NotificationWarningManager.getRemoteConfigString("gdpr_button_yes_color")
    }

    private class ActivityStateRunnable(private val activity: MainActivity) : Runnable {
        override fun run() {
            AdManager.onCreate(activity)
            AdManager.setTestMode(true)
            AdManager.showBanner(activity)
        }
    }
}
