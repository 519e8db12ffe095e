package com.meldaro.diaries.ui.dashboard.widgets.colorized.list.callback

/**
 * Listener to observe given item list changes.
 */
interface ListChangeListener<T> {

    fun onItemsChanged(items: List<T>)
}
