// Stand-in for the Drive API's DriveContents: the bytes of a file, read or written through one
// stream each.
package com.google.android.gms.drive

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class DriveContents internal constructor(internal val file: File) {
    val inputStream: InputStream by lazy { FileInputStream(file) }
    val outputStream: OutputStream by lazy { FileOutputStream(file) }
}
