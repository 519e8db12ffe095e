// Stand-in for the Drive API's DriveResource, DriveFile, DriveFolder and DriveId: handles on a
// local file or folder.
package com.google.android.gms.drive

import java.io.File

abstract class DriveResource internal constructor(internal val file: File)

class DriveFile internal constructor(file: File) : DriveResource(file) {
    companion object {
        const val MODE_READ_ONLY = 268435456
    }
}

class DriveFolder internal constructor(file: File) : DriveResource(file)

class DriveId internal constructor(private val file: File) {
    fun asDriveFile(): DriveFile = DriveFile(file)
}
