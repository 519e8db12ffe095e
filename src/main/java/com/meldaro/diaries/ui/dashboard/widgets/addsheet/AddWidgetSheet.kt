/*
 * Bottom sheet that lists every WidgetType in a vertical RecyclerView under a title hint. Callers
 * must call setActivity and setListener before the content is built, because setupContent passes
 * both values to WidgetListAdapter.
 */
package com.meldaro.diaries.ui.dashboard.widgets.addsheet

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R
import com.meldaro.diaries.bills.R as BillsR
import com.meldaro.diaries.bottomsheet.BaseBottomSheet
import com.meldaro.diaries.ui.dashboard.widgets.addsheet.items.WidgetListAdapter
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetsUpdateListener
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetType

class AddWidgetSheet : BaseBottomSheet() {

    /**
     * Both fields are lateinit, so reading them before their setters run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var appCompatActivity: AppCompatActivity
    private lateinit var updateWidgetsListListener: WidgetsUpdateListener

    override fun getLayoutId(): Int {
        return BillsR.layout.bottom_sheet_list
    }

    override fun setupContent(view: View) {
        view.findViewById<TextView>(R.id.bottom_sheet_list_hint).text = context!!.getString(BillsR.string.widget_title_button_add)

        val entityRecycler = view.findViewById<RecyclerView>(R.id.entity_recycler)
        entityRecycler.layoutManager = LinearLayoutManager(context)

        // The list follows the enum's declaration order, with one row for each constant.
        entityRecycler.adapter = WidgetListAdapter(WidgetType.values().toList(), appCompatActivity, updateWidgetsListListener)
    }

    fun setActivity(activity: AppCompatActivity) {
        this.appCompatActivity = activity
    }

    fun setListener(listener: WidgetsUpdateListener) {
        this.updateWidgetsListListener = listener
    }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    override fun clearCache() {}
}
