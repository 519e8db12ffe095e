/*
 * Configures a note-list widget through the shared WidgetConfiguratorFragment, using the list
 * configurator layout with the category and item-limit options enabled and the period option
 * turned off.
 */
package com.meldaro.diaries.ui.dashboard.widgets.notes2

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Note
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetConfiguratorFragment

class NoteListConfigurator : WidgetConfiguratorFragment<Note>() {

    override val layoutResId = R.layout.dialog_widget_list_configurator

    override val isCategoryConfigurable: Boolean
        get() = true

    override val isPeriodConfigurable: Boolean
        get() = false

    override val isLimitConfigurable: Boolean
        get() = true
}
