package com.meldaro.diaries.util

object FlavorChecker{
    /**
     * Each check compares fixed strings, so all three are always false.
     */
    val isHabitsOrOctoalarmFlavor: Boolean
        get() = ("bills" == "habitstracker" || "bills" == "octoalarm")


    val isPetsFlavor: Boolean
        get() = "bills" == "pets"

    val isHabitsTrackerFlavor: Boolean
        get() = "habitstracker" == "bills"
}
