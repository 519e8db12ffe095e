// Stand-in for the Drive API's Metadata: title and custom properties of a file in the local app
// folder, read from the sidecar <file>.properties written by DriveResourceClient.createFile.
package com.google.android.gms.drive

import com.google.android.gms.drive.metadata.CustomPropertyKey
import java.io.File
import java.util.Properties

class Metadata internal constructor(private val file: File, private val properties: Properties) {

    val driveId: DriveId get() = DriveId(file)

    fun getTitle(): String? = properties.getProperty("title")

    val customProperties: Map<CustomPropertyKey, String>
        get() = properties.stringPropertyNames().filter { it.startsWith(CustomPropertyKey.PREFIX) }
            .associate { CustomPropertyKey.fromStored(it) to properties.getProperty(it) }
}
