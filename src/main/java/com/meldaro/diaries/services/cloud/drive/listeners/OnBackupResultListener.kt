/*
 * Receives a RestoreResult value through its single onResult.
 */
package com.meldaro.diaries.services.cloud.drive.listeners

import com.meldaro.diaries.services.cloud.drive.support.RestoreResult

interface OnBackupResultListener {

    fun onResult(result: RestoreResult)
}
