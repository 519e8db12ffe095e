package com.meldaro.diaries.ui.fragments.navigation.events

import com.meldaro.diaries.ui.base.BaseFragment

/**
 * An events screen: MainActivity shows the profile spinner over it and reloads it on a switch.
 */
abstract class BaseEventsFragment : BaseFragment() {

    abstract fun loadData()
}
