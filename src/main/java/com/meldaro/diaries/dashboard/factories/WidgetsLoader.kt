package com.meldaro.diaries.dashboard.factories

import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.ui.dashboard.widgets.Widget
import com.meldaro.diaries.ui.dashboard.widgets.WidgetType
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.notes.WidgetNotes
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData

/**
 * The dashboard's widgets: the stored ones, each read from its content as its own kind, ordered
 * by position, and the add button last.
 */
object WidgetsLoader {

    fun loadWidgets(): List<Widget> {
        val widgets = HelperFactory.getHelper().getAll(Widget::class).map { row ->
            val widget = when (row.widgetType) {
                WidgetType.Events -> EventsWidgetData(row.content)
                WidgetType.Notes -> WidgetNotes(row.content)
                else -> row
            }
            widget.id = row.id
            widget.loadFromContent()
            widget.position = row.position
            widget
        }.sortedBy { it.position }
        return widgets + Widget(widgetType = WidgetType.ButtonAdd)
    }

    /**
     * Reads the widgets again, e.g. from a restored database.
     */
    fun reload(): List<Widget> = loadWidgets()
}
