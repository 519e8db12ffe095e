/*
 * Serves as the base for every dashboard holder. Binding tags the item view with the widget's
 * type, which WidgetTouchCallback reads to keep the add button from being dragged. Subclasses that
 * override bindWidget need super to keep that tag.
 */
package com.meldaro.diaries.dashboard.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener

abstract class WidgetViewHolder(
    view: View,
    val activity: MainActivity
) : RecyclerView.ViewHolder(view), WidgetsUpdateListener {

    open fun bindWidget(widget: Widget) {
        itemView.tag = widget.widgetType
    }

    override fun onWidgetsUpdated() {
        activity.resumeCalendarFragments()
    }

}
