/*
 * Exposes a Long item identifier that an implementing object carries.
 */
package com.meldaro.diaries.callbacks

interface HasItemId {
    val itemId: Long
}
