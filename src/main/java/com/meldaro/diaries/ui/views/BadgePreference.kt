/*
 * Shows a badge on a preference's icon. setBadgeVisible only records a flag, and the badge is
 * built on the next bind, when onBindViewHolder pads the icon and attaches a new badge to it.
 * hideBadge clears the flag and hides any badge already built.
 */
package com.meldaro.diaries.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.res.TypedArrayUtils
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.util.ViewHelper
import q.rorbin.badgeview.Badge

class BadgePreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = TypedArrayUtils.getAttr(context, R.attr.preferenceStyle, android.R.attr.preferenceStyle), defStyleRes: Int = 0) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    private var badgeView: Badge? = null
    private var badgeVisible: Boolean = false

    fun setBadgeVisible(visible: Boolean) {
        badgeVisible = visible
    }

    fun hideBadge() {
        badgeVisible = false
        badgeView?.hide(false)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        if (badgeVisible) {
            val view = holder?.findViewById(android.R.id.icon)
            if (view != null) {
                val padding = context.resources.getDimensionPixelSize(R.dimen.common_margin_6)
                view.setPadding(0, padding, padding, 0)
                // Each bind with the flag set replaces badgeView with a newly created badge, so
                // hideBadge acts only on the latest one.
                badgeView = ViewHelper.instance.createBadge(view)
            }
        }
    }
}
