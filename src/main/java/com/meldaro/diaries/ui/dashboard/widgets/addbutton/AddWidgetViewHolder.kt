/*
 * Shows the dashboard's add-widget button; a tap opens either the startup fragment or a bottom
 * sheet that lists widget types. The holder passes itself to the sheet as its
 * WidgetsUpdateListener, so when a widget is added it can close the sheet and refresh the calendar
 * fragments through onWidgetsUpdated.
 */
package com.meldaro.diaries.ui.dashboard.widgets.addbutton

import android.view.View
import androidx.cardview.widget.CardView
import com.meldaro.diaries.R
import com.meldaro.diaries.dashboard.holders.WidgetViewHolder
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.addsheet.AddWidgetSheet
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener

class AddWidgetViewHolder(itemView: View, supportActivity: MainActivity) :
        WidgetViewHolder(itemView, supportActivity),
        WidgetsUpdateListener
{

    private var sheet: AddWidgetSheet? = null

    override fun bindWidget(widget: Widget) {
        super.bindWidget(widget)

        itemView.findViewById<CardView>(R.id.widget_button_add).setOnClickListener {
            // Without a purchase only a limited number of widgets can be added
            if (!AppPreferences.clearPurchased(itemView.context)
                    && HelperFactory.helper.sizeOf(Widget::class) >= 5) {
                // Example: with no purchase and five stored Widget rows, the tap comes here; with
                // four stored rows, it opens the sheet instead.
                activity.showStartupFragment()
            } else {
                sheet = AddWidgetSheet()
                sheet!!.setActivity(activity)
                sheet!!.setListener(this@AddWidgetViewHolder)
                sheet!!.show(activity.supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
            }
        }
    }

    // Dismisses the last sheet this holder opened, or does nothing if none was opened, then
    // resumes the calendar fragments so they reload.
    override fun onWidgetsUpdated() {
        sheet?.dismiss()
        activity.resumeCalendarFragments()
    }
}
