/*
 * Single-method callback that delivers a Date, which may be null, to its receiver.
 */
package com.meldaro.diaries.services.cloud.drive.listeners

import java.util.Date

interface DateCallback {

    fun onDateReceived(date: Date?)

}
