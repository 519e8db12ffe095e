/*
 * Exposes a read-only flag telling whether the object can be dismissed.
 */
package com.meldaro.diaries.callbacks

interface Dismissible {

    val isDismissible: Boolean
}
