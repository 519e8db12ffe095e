/*
 * Shows a dialog that edits one dashboard list widget: setupView fills the title, the optional
 * category, period and limit spinners, the colour grid and the buttons from the current values of
 * widgetList. Subclasses pick which optional sections appear through the three flags, and each
 * section left out has its layout set to GONE. Save copies the controls back into widgetList,
 * stores it through HelperFactory.helper, calls the update listener and dismisses the dialog.
 * Remove deletes the widget instead and follows the same notify-and-dismiss path. Both widgetList
 * and the listener must be assigned before the view is built and the buttons are used.
 */
package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.meldaro.diaries.R as DiariesR
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.CategorySpinnerAdapter
import com.meldaro.diaries.adapters.SpinnerItemAdapter
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.share.dialog.BaseShareDialog
import com.meldaro.diaries.ui.dashboard.widgets.list.base.DataListWidget
import com.meldaro.diaries.ui.dashboard.widgets.options.ItemCountOption
import com.meldaro.diaries.ui.dashboard.widgets.options.WidgetPeriod
import com.meldaro.diaries.ui.dashboard.widgets.selectable.SelectableDotAdapter
import com.meldaro.diaries.util.ViewHelper

/**
 * Common DialogFragment class for widget list configurators.
 * Simply setup view elements.
 */
abstract class WidgetConfiguratorFragment<T> : BaseShareDialog() {

    /**
     * The widget being edited; it is read while the view is built and written on save, so it must
     * be set before setupView runs or the lateinit access throws.
     */
    lateinit var widgetList: DataListWidget<T>
    /**
     * Only read inside the remove and save click handlers, so setUpdateListener must be called
     * before either button is pressed.
     */
    private lateinit var updateWidgetsListListener: WidgetsUpdateListener

    fun setUpdateListener(listener: WidgetsUpdateListener) {
        updateWidgetsListListener = listener
    }

    /**
     * Each flag decides whether its section is built in setupView; the category and period flags
     * also decide whether that spinner is read back on save.
     */
    abstract val isCategoryConfigurable: Boolean
    abstract val isLimitConfigurable: Boolean
    abstract val isPeriodConfigurable: Boolean

    /**
     * Empty hook that onDestroyView calls after the view is torn down, so subclasses can free what
     * they allocated.
     */
    open fun releaseResources() {}

    override fun setupView(view: View) {
        initTitle(view)
        if (isCategoryConfigurable)
            initCategories(view)
        else
            view.findViewById<LinearLayout>(DiariesR.id.widget_config_categories).visibility = View.GONE

        if (isPeriodConfigurable)
            initPeriods(view)
        else
            view.findViewById<LinearLayout>(DiariesR.id.widget_config_periods).visibility = View.GONE

        if (isLimitConfigurable)
            initLimits(view)
        else
            view.findViewById<LinearLayout>(DiariesR.id.widget_config_limits).visibility = View.GONE

        initColors(view)
        initButtons(view)
    }

    private fun initCategories(view: View) {
        val categories = HelperFactory.helper.categories
        view.findViewById<Spinner>(DiariesR.id.widget_categories).apply {
            adapter = object : CategorySpinnerAdapter(view.context, categories, true, false) {
                override fun noCategoryName() = view.context.getString(R.string.main_list_filter_all)
            }
            // select category
            categories.firstOrNull { it.id == widgetList.category }?.id?.let {
                ViewHelper.selectSpinnerItemById(view.findViewById(DiariesR.id.widget_categories), it)
            }
        }
    }

    private fun initLimits(view: View) {
        view.findViewById<Spinner>(DiariesR.id.widget_limits).apply {
            adapter = object : SpinnerItemAdapter<ItemCountOption>(
                view.context,
                ItemCountOption.values().toList()
            ) {}
        }
        // Maps the widget's stored count to an ItemCountOption through fromCount and selects that
        // entry.
        ViewHelper.selectSpinnerItem(
            view.findViewById(DiariesR.id.widget_limits),
            ItemCountOption.fromCount(widgetList.count)
        )
    }

    private fun initPeriods(view: View) {
        view.findViewById<Spinner>(DiariesR.id.widget_periods).apply {
            adapter = object : SpinnerItemAdapter<WidgetPeriod>(view.context, WidgetPeriod.values().toList()) {}
        }
        ViewHelper.selectSpinnerItem(
            view.findViewById(DiariesR.id.widget_periods),
            widgetList.widgetDataListPeriod
        )
    }

    private fun initColors(view: View) {
        val recyclerView =
            view.findViewById<RecyclerView>(DiariesR.id.widget_colors).apply {
                // Six columns, so the colour dots from the widget_colors array are laid out in
                // rows of six.
                layoutManager = GridLayoutManager(view.context, 6)
            }
        val colors = view.context.resources.getStringArray(R.array.widget_colors).toList()
        val widgetColor = widgetList.widgetColor
        recyclerView.adapter = SelectableDotAdapter(colors, widgetColor)
        // scroll to selected color
        view.findViewById<RecyclerView>(DiariesR.id.widget_colors).post {
            view.findViewById<RecyclerView>(DiariesR.id.widget_colors).scrollToPosition(colors.indexOf(widgetColor))
        }
    }

    private fun initButtons(view: View) {
        // A new widget has nothing to delete, so the remove button is hidden and save is
        // relabelled as add.
        if (widgetList.isNew) {
            view.findViewById<Button>(DiariesR.id.widget_configurator_remove).visibility = View.GONE
            view.findViewById<Button>(DiariesR.id.widget_configurator_save).setText(R.string.common_add)
        } else {
            view.findViewById<Button>(DiariesR.id.widget_configurator_remove)
                .setOnClickListener {
                    // Deletes the stored widget first, so the listener that is called next can see
                    // that it is gone.
                    HelperFactory.helper.deleteWidget(widgetList)
                    updateWidgetsListListener.onWidgetsUpdated()
                    this.dialog?.dismiss()
                }
            view.findViewById<Button>(DiariesR.id.widget_configurator_save).setText(R.string.common_save)
        }
        view.findViewById<Button>(DiariesR.id.widget_configurator_cancel).setOnClickListener {
            // Cancel only closes the dialog; nothing read from the controls has been written to
            // widgetList yet.
            this.dialog?.cancel()
        }
        view.findViewById<Button>(DiariesR.id.widget_configurator_save).setOnClickListener {
            if (isCategoryConfigurable) {
                val categorySection = view.findViewById<Spinner>(DiariesR.id.widget_categories)
                    .selectedItem as CategorySpinnerAdapter.CategorySection
                // The selected category id is stored unchanged, except that -2 is stored as -1;
                // for example, 5 stays 5.
                widgetList.category = categorySection.category.id.let { if (it == -2L) -1L else it }
            }
            widgetList.setCount(
                view.findViewById<Spinner>(DiariesR.id.widget_limits).selectedItem as ItemCountOption)
            if (isPeriodConfigurable) {
                widgetList.setDataListPeriod(
                    view.findViewById<Spinner>(DiariesR.id.widget_periods).selectedItem as WidgetPeriod
                )
            }

            widgetList.widgetColor = (view.findViewById<RecyclerView>(DiariesR.id.widget_colors)
                .adapter as SelectableDotAdapter).getSelectedValue()!!

            // The widget is saved only after all fields are copied from the controls, so the
            // stored record reflects every section.
            HelperFactory.helper.saveWidget(widgetList)

            // Notification comes after saving, so listeners that reload widgets get the updated
            // data before the dialog closes.
            updateWidgetsListListener.onWidgetsUpdated()
            this.dialog?.dismiss()
        }
    }


    private fun initTitle(view: View) {
        view.findViewById<TextView>(DiariesR.id.widget_configurator_title).text =
            widgetList.getWidgetTitle(context!!, true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    override fun onResume() {
        super.onResume()
        // Runs on each resume, so the dialog window fills the screen width and sizes its height to
        // fit the content.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

}
