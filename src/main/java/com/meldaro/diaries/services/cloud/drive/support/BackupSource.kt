/*
 * Three choices: Local, Cloud, or Both of them.
 */
package com.meldaro.diaries.services.cloud.drive.support

enum class BackupSource {
    Local, Cloud, Both
}
