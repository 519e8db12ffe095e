package com.meldaro.library.utils

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtils {
    /**
     * Writes the whole stream to dst, replacing its content, and closes the stream. A null stream
     * throws FileNotFoundException.
     */
    fun copy(input: InputStream?, dst: File) {
        (input ?: throw FileNotFoundException("No input for $dst")).use { source ->
            FileOutputStream(dst).use { source.copyTo(it) }
        }
    }

    // As copy, reporting failure as false
    fun copyToFile(input: InputStream?, dst: File): Boolean = try {
        copy(input, dst)
        true
    } catch (e: IOException) {
        false
    }
}
