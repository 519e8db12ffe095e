/*
 * Logs debug messages and exception stack traces only when debugEnabled is set. Because it is
 * false here, both methods do nothing.
 */
package com.meldaro.diaries.util

import android.util.Log

object Logger {
    val instance: Logger get() = this

    private val debugEnabled = false

    fun logMessage(text: String?) {
        if (debugEnabled) {
            Log.e("Diaries", text ?: "Message is null")
        }
    }

    fun logException(ex: Throwable, description: String? = null) {
        if (debugEnabled) {
            description?.let { logMessage(it) }
            ex.printStackTrace()
        }
    }
}
