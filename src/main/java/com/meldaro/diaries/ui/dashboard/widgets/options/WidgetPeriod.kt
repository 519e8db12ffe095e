/*
 * Periods a list widget can cover, each with a stable itemId and a string resource that toLabel
 * resolves through the given Context.
 */
package com.meldaro.diaries.ui.dashboard.widgets.options

import android.content.Context
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.ContextLabeled

enum class WidgetPeriod(override val itemId: Long, private val titleResId: Int): ContextLabeled {
        /**
         * EventsWidgetData has no case for Today, so its window stays the current day.
         */
        Today(0, R.string.widget_list_period_today),
        Tomorrow(1, R.string.widget_list_period_tomorrow),
        Week(2, R.string.widget_list_period_week),
        TwoWeeks(3, R.string.widget_list_period_two_weeks),
        Month(4, R.string.widget_list_period_month),
        Year(5, R.string.widget_list_period_year);

    override fun toLabel(context: Context): String = context.getString(titleResId)


}
