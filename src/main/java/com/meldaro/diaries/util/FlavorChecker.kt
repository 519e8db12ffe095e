/*
 * Flavor checks compare fixed string literals, so with these values all three return false.
 */
package com.meldaro.diaries.util

object FlavorChecker{
    val instance: FlavorChecker get() = this

    fun isHabitsOrOctoalarmFlavor(): Boolean =
        ("bills" == "habitstracker" || "bills" == "octoalarm")


    fun isPetsFlavor(): Boolean =
        "bills" == "pets"

    fun isHabitsTrackerFlavor(): Boolean =
        "habitstracker" == "bills"
}
