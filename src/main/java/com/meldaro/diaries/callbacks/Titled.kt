/*
 * Exposes a title as an Int value returned from getTitle().
 */
package com.meldaro.diaries.callbacks

interface Titled {

    fun getTitle(): Int
}
