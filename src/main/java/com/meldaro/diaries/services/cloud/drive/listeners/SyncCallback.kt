package com.meldaro.diaries.services.cloud.drive.listeners

/**
 * A BackupCallback that ignores both results; subclasses override the side they need.
 */
open class SyncCallback : BackupCallback {

    override fun onLocalBackupFinished(result: Boolean) {}

    override fun onCloudBackupFinished(result: Boolean) {}
}
