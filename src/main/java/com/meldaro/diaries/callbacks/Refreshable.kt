/*
 * Lets callers ask an object to refresh itself through refresh().
 */
package com.meldaro.diaries.callbacks

interface Refreshable {

    fun refresh()
}
