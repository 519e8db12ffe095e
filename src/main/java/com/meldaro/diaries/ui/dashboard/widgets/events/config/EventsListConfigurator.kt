package com.meldaro.diaries.ui.dashboard.widgets.events.config

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.event.Event
import com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator.WidgetConfiguratorFragment
import com.meldaro.diaries.ui.dashboard.widgets.events.EventsWidgetData
import com.meldaro.diaries.ui.dashboard.widgets.events.type.EventsGroup

/**
 * Category and limit are always editable. The period check casts widgetList to EventsWidgetData, so
 * this configurator must only be given events widgets.
 */
class EventsListConfigurator : WidgetConfiguratorFragment<Event>() {

    override val layoutResId = R.layout.dialog_widget_list_configurator

    override val isCategoryConfigurable: Boolean
        get() = true

    // Only upcoming events can be limited by a period
    override val isPeriodConfigurable: Boolean
        get() = (widgetList as EventsWidgetData).eventsType === EventsGroup.Upcoming

    override val isLimitConfigurable: Boolean
        get() = true

}
