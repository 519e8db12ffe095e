/*
 * Builds a navigation menu screen from a preference XML resource and turns each entry into a click
 * handler that asks the hosting MainActivity to show another screen or open the news page. The
 * preference-creation callback inflates the entries, then looks each one up by its key string and
 * wires it; every lookup uses !!, so a key missing from the XML throws. The purchase entry is
 * dropped when clearPurchased reports true, and the news entry carries a badge that is cleared
 * once the news is opened. All host casts assume the activity is a MainActivity.
 */
package com.meldaro.diaries.history.filter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.Preference
import com.takisoft.preferencex.PreferenceFragmentCompat
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.Checkable
import com.meldaro.diaries.callbacks.Titled
import com.meldaro.diaries.fragments.AboutFragment
import com.meldaro.diaries.fragments.CategoryListFragment
import com.meldaro.diaries.fragments.FeedbackFragment
import com.meldaro.diaries.fragments.ProfilesFragment
import com.meldaro.diaries.fragments.SettingsFragment
import com.meldaro.diaries.fragments.ShareManager
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.views.BadgePreference
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.Logger

@SuppressLint("RestrictedApi")
open class NavigationMenuFragment : PreferenceFragmentCompat(), Titled, Checkable {

    override fun getTitle(): Int {
        return R.string.navigation_menu
    }

    override fun onAttach(context: Context) {
        // Sets the host's title from getTitle as soon as the fragment is attached, before any view
        // exists.
        activity?.setTitle(getTitle())
        super.onAttach(context)
    }

    override fun isChecked(): Boolean {
        return false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Any failure while styling, including a null context, is only logged, and the view is
        // still returned, just unstyled.
        try {
            view?.setBackgroundColor(ContextCompat.getColor(context!!, R.color.background))
            // If the inflated view has no entity_recycler, findViewById returns null and the
            // scrollbar step is skipped.
            val recyclerView = view?.findViewById<RecyclerView>(R.id.entity_recycler)
            recyclerView?.isVerticalScrollBarEnabled = false
        } catch (e: Exception) {
            Logger.instance.logException(e)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Runs after the base view setup; the cast throws if the host is not a MainActivity.
        super.onViewCreated(view, savedInstanceState)
        (activity!! as MainActivity).setAppBarCollapsible(true, true)
    }

    override fun onCreatePreferencesFix(savedInstanceState: Bundle?, rootKey: String?) {
        // Every findPreference call below relies on keys defined in this resource.
        setPreferencesFromResource(R.xml.navigation_menu, rootKey)
        // purchase

        val purchase = findPreference<Preference>(getString(R.string.key_menu_purchase))!!
        // When clearPurchased is true the purchase entry is removed from the first section and gets no
        // click handler, so it can never start a purchase.
        if (AppPreferences.instance.clearPurchased(context!!)) {
            val section = findPreference<PreferenceGroup>(getString(R.string.key_menu_section_1))!!
            section.removePreference(purchase)
        } else {
            purchase.setOnPreferenceClickListener { _ ->
                (activity as MainActivity).showStartupFragment()
                true
            }
        }

        //News

        val news = findPreference<BadgePreference>(getString(R.string.key_menu_news))!!
        // The badge is only switched on here, never off, so without changed news it stays as the
        // preference created it.
        if (AppPreferences.instance.isNewsChanged(context!!)) {
            news.setBadgeVisible(true)
        }
        // Storing the remote news as local marks it seen, then both the activity badge and this
        // entry's badge are hidden before the page opens.
        news.setOnPreferenceClickListener { _ ->
            AppPreferences.instance.setLocalNews(context!!, AppPreferences.instance.getRemoteNews(context!!))
            (activity as MainActivity).updateBadge(false)
            news.hideBadge()
            // The news link template is filled with the current language code first and a fixed
            // app identifier second.
            val link = String.format(getString(R.string.link_news), AppHelper.instance.getLanguageCode(context!!), "diarybills")
            AppHelper.instance.openWebActivity(context!!, link, getString(R.string.navigation_menu_news))
            // The transition is applied right after starting the web activity, so it animates that
            // change.
            activity!!.overridePendingTransition(R.anim.fragment_enter_new, R.anim.fragment_exit_new)
            true
        }

        // History
        findPreference<Preference>(getString(R.string.key_menu_history))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(HistoryFilterFragment(), false)
            // History is the only entry added without the addToBackStack argument, so
            // addFragment's default applies; returning true marks the click as handled.
            true
        }

        // Profiles
        findPreference<Preference>(getString(R.string.key_menu_profiles))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(ProfilesFragment(), false, addToBackStack = true)
            true
        }

        // Categories
        findPreference<Preference>(getString(R.string.key_menu_categories))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(CategoryListFragment(), false, addToBackStack = true)
            true
        }

        // Settings
        findPreference<Preference>(getString(R.string.key_menu_settings))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(SettingsFragment(), false, addToBackStack = true)
            true
        }

        // Feedback
        findPreference<Preference>(getString(R.string.key_menu_feedback))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(FeedbackFragment(), false, addToBackStack = true)
            true
        }

        // About
        findPreference<Preference>(getString(R.string.key_menu_about))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(AboutFragment(), false, addToBackStack = true)
            true
        }

        // Share
        findPreference<Preference>(getString(R.string.key_menu_share))!!.setOnPreferenceClickListener {
            (activity as MainActivity).addFragment(ShareManager(), false, addToBackStack = true)
            // Share follows the same pattern as the entries above, pushing a new screen onto the
            // back stack.
            true
        }
    }

    /**
     * Only delegates to the base class.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
