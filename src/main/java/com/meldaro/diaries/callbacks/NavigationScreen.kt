package com.meldaro.diaries.callbacks

/**
 * A screen that can take the back press itself before the activity pops it.
 */
interface NavigationScreen {

    val isHomeAsUpEnabled: Boolean

    /**
     * Returns true when the back press was used, e.g. to close an open filter.
     */
    fun closeFilterIfOpen(): Boolean
}
