/*
 * Three outcomes: Success, Failed, and InvalidDB, a separate failure.
 */
package com.meldaro.diaries.services.cloud.drive.support

enum class RestoreResult {
    Success, Failed, InvalidDB
}
