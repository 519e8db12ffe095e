/*
 * One boolean result, handed to onResult as deleted.
 */
package com.meldaro.diaries.services.cloud.drive.listeners

interface ExistenceCallback {

    fun onResult(deleted: Boolean)
}
