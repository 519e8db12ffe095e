/*
 * Lets an object report whether it is currently checked.
 */
package com.meldaro.diaries.callbacks

interface Checkable {

    fun isChecked(): Boolean
}
