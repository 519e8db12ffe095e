/*
 * Fixed choices for how many items a list widget shows, each with a stable itemId and a count that
 * also serves as its label.
 */
package com.meldaro.diaries.ui.dashboard.widgets.options

import android.content.Context
import com.meldaro.diaries.callbacks.ContextLabeled

enum class ItemCountOption(override val itemId: Long, val count: Long): ContextLabeled {
    One(0, 1),
    Three(1, 3),
    Five(2, 5),
    Ten(3, 10),
    Fifteen(4, 15),
    Twenty(5, 20);

    companion object {
        fun getDefaultCount(): Long = ItemCountOption.Five.count

        /**
         * Maps a stored count back to its option; any count other than 1, 3, 5, 10 or 15, such as
         * 0 or 7, gives Twenty.
         */
        fun fromCount(count: Long): ItemCountOption = when (count) {
            ItemCountOption.One.count -> ItemCountOption.One
            ItemCountOption.Three.count -> ItemCountOption.Three
            ItemCountOption.Five.count -> ItemCountOption.Five
            ItemCountOption.Ten.count -> ItemCountOption.Ten
            ItemCountOption.Fifteen.count -> ItemCountOption.Fifteen
            else -> ItemCountOption.Twenty
        }
    }
    override fun toLabel(context: Context): String = count.toString()
}
