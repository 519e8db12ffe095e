/*
 * Base view holder that draws a data list widget inside a dashboard card. bindWidget stores the
 * widget and tints the card from its color. It then fills in the title, the config menu, the empty
 * view and the optional support buttons, and leaves the card in a loading state with the list
 * hidden. Subclasses supply the resources, texts and listeners. They start fetching through load,
 * which tracks one task per holder so that a rebind cancels the previous one.
 */
package com.meldaro.diaries.ui.dashboard.widgets.list.base

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.AsyncTask
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.meldaro.diaries.dashboard.holders.WidgetViewHolder as BaseWidgetViewHolder
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.activities.MainActivity
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.views.RecyclerViewEmptySupport
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.FlavorChecker

abstract class WidgetViewHolder(itemView: View, supportActivity: MainActivity) :
    BaseWidgetViewHolder(itemView, supportActivity) {

    /**
     * Set on each bind; reading it before the first bindWidget throws
     * UninitializedPropertyAccessException.
     */
    lateinit var widget: DataListWidget<*>
        private set

    private var loader: AsyncTask<*, *, *>? = null

    /**
     * Starts the widget's data loader. A load still running for an earlier bind is cancelled, so
     * its late result is dropped.
     */
    protected fun load(task: AsyncTask<*, *, *>) {
        loader?.cancel(false)
        // The task is started through AppHelper.executeOnThreadPool and then kept as the one to
        // cancel on the next load.
        loader = task.also { AppHelper.executeOnThreadPool(it) }
    }

    override fun bindWidget(widget: Widget) {
        super.bindWidget(widget)
        // Throws ClassCastException for any widget that is not a DataListWidget.
        this.widget = widget as DataListWidget<*>
        val color = Color.parseColor(this.widget.widgetColor)
        // These flavors tint with the full color. Others keep white as is and draw any other color
        // at alpha 50 of 255.
        if (FlavorChecker.isHabitsOrOctoalarmFlavor()) {
            val background = itemView.findViewById<LinearLayout>(R.id.widget_list_view)
                .background
            background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        } else {
            // Example: #FF0000 becomes argb(50, 255, 0, 0), about 20 percent opaque red over the
            // background.
            val customColor =
                if (this.widget.widgetColor != "#FFFFFF") Color.argb(
                    50,
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color)
                ) else color
            val background = itemView.findViewById<LinearLayout>(R.id.widget_list_view)
                .background
            background.setColorFilter(customColor, PorterDuff.Mode.SRC_ATOP)
        }
        itemView.findViewById<TextView>(R.id.widget_title).text = title
        itemView.findViewById<ImageView>(R.id.widget_configuration_menu)
            .setOnClickListener(configMenuListener)
        val recyclerView = itemView.findViewById<RecyclerViewEmptySupport>(R.id.list_in_widget)
        recyclerView.setEmptyView(itemView.findViewById(R.id.widget_empty_view))
        // The empty view was set on the line above, so these non-null assertions rely on the
        // widget_empty_view id being present in the layout.
        recyclerView.getEmptyView()!!.findViewById<ImageView>(R.id.widget_empty_view_image)
            .setImageResource(emptyImageRes)
        // The pets flavor keeps the icon drawable's own colors; every other flavor tints it with
        // the shared empty-list color.
        if (!FlavorChecker.isPetsFlavor()) {
            val iconColor = ContextCompat.getColor(activity, R.color.widget_empty_list_icon_text)
            val image =
                recyclerView.getEmptyView()!!.findViewById<ImageView>(R.id.widget_empty_view_image)
            image.drawable.setColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP)
        }
        recyclerView.getEmptyView()!!.findViewById<TextView>(R.id.widget_empty_view_text)
            .setText(emptyTextRes)
        // The list gets the progress bar nested inside the widget_progress_load layout.
        recyclerView.setProgressBar(itemView.findViewById<View>(R.id.widget_progress_load).findViewById(R.id.progress_bar))
        // Each bind starts in the loading state with the list hidden and the progress view shown;
        // nothing in this class makes the list visible again.
        hideList()
        itemView.findViewById<View>(R.id.widget_progress_load).visibility = View.VISIBLE
        if (hasSupportLine()) {
            itemView.findViewById<View>(R.id.widget_bottom_support_line).visibility =
                View.VISIBLE
            if (hasFirstSupportAction()) {
                itemView.findViewById<Button>(R.id.widget_first_support_action).text =
                    firstActionText
                itemView.findViewById<View>(R.id.widget_first_support_action)
                    .setOnClickListener(firstActionListener)
            }
            // isClickable is set on both branches, so a recycled view never keeps the value from
            // an earlier bind.
            if (hasSecondSupportAction()) {
                val button = itemView.findViewById<Button>(R.id.widget_second_support_action)
                button.isClickable = true
                button.text = secondActionText
                itemView.findViewById<View>(R.id.widget_second_support_action)
                    .setOnClickListener(secondActionListener)
            } else {
                itemView.findViewById<Button>(R.id.widget_second_support_action).isClickable =
                    false
            }
        } else {
            itemView.findViewById<View>(R.id.widget_bottom_support_line).visibility = View.GONE
        }
    }

    /**
     * Uses the long title, because shortFormat keeps its default of false.
     */
    open val title: String?
        get() = widget.getWidgetTitle(itemView.context)

    abstract val emptyImageRes: Int
    abstract val emptyTextRes: Int
    abstract val configMenuListener: View.OnClickListener
    /**
     * Null by default, which matches hasSecondSupportAction returning false; a subclass that
     * enables the second action should supply its listener and its text too.
     */
    open val secondActionListener: View.OnClickListener?
        get() = null
    abstract val firstActionListener: View.OnClickListener

    abstract fun hasFirstSupportAction(): Boolean
    open fun hasSecondSupportAction(): Boolean {
        return false
    }

    abstract fun hasSupportLine(): Boolean
    abstract val firstActionText: String?
    open val secondActionText: String?
        get() = null

    /**
     * Hides the whole loading layout, not only the inner progress bar handed to the list during
     * bind.
     */
    fun hideProgress() {
        val progress = itemView.findViewById<View>(R.id.widget_progress_load)
        progress.visibility = View.GONE
    }

    private fun hideList() {
        val listInWidget: View = itemView.findViewById(R.id.list_in_widget)
        listInWidget.visibility = View.GONE
    }
}
