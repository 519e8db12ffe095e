/*
 * Receives a single integer position through one callback method.
 */
package com.meldaro.diaries.callbacks

interface PositionListener {
    fun onPosition(position: Int)
}
