package com.meldaro.diaries.services.cloud.drive.listeners

/**
 * Outcome of a sign-in attempt.
 */
interface OnBackupStatusListener {

    fun success()

    fun failed()
}
