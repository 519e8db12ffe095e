package com.meldaro.diaries.ui.activities.tutorial.utils

import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream

/**
 * Writes a bitmap to a file as a full-quality PNG, replacing any earlier file. Failures are thrown
 * to the caller.
 */
object ImageSaver {

    fun save(bitmap: Bitmap, file: File) {
        file.delete()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
