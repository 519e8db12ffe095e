package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.configurator

/**
 * Listener for widgets modifications.
 */
interface WidgetsUpdateListener {

    /**
     * Called after a widget has been saved to or deleted from the database.
     */
    fun onWidgetsUpdated()
}
