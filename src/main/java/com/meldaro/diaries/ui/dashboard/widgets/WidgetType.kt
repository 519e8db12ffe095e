/*
 * Lists the dashboard widget kinds, each with a numeric id and a layout used as its view type.
 * fromId maps any unknown id to ButtonAdd.
 */
package com.meldaro.diaries.ui.dashboard.widgets

import com.meldaro.diaries.bills.R

enum class WidgetType(val id: Int, val viewType: Int) {
    Events(0, R.layout.widget_list),
    Notes(1, R.layout.widget_list),
    ButtonAdd(2, R.layout.widget_button_add);

    companion object {
        fun fromId(id: Int): WidgetType {
            return when (id) {
                Events.id -> Events
                Notes.id -> Notes
                else -> ButtonAdd
            }

        }
    }
}
