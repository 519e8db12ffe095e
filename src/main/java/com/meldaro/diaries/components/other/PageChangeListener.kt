package com.meldaro.diaries.components.other

import androidx.viewpager.widget.ViewPager

/**
 * Does nothing on each callback, so subclasses override only the ones they need.
 */
open class PageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
