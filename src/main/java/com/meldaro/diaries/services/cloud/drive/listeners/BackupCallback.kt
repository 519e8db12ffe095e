package com.meldaro.diaries.services.cloud.drive.listeners

/**
 * Results of DriveBackupManager.backup, one call per side that was asked for.
 */
interface BackupCallback {

    fun onLocalBackupFinished(result: Boolean)

    fun onCloudBackupFinished(result: Boolean)
}
