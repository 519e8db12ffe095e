package com.meldaro.diaries.services.cloud.backup

import android.content.Context
import com.meldaro.diaries.cloud.drive.BackupPaths
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * The backup archive: a zip with diaries.db at its root and the files of the notes directory
 * under "notes/" (e.g. notes/12/photo1.jpg).
 */
object BackupArchiver {

    private const val DB_NAME = "diaries.db"

    /**
     * Packs the database and the directory at notesPath into a zip at outputPath. Returns true
     * when written; I/O errors are thrown.
     */
    fun backup(context: Context, notesPath: String, outputPath: String): Boolean {
        val output = File(outputPath)
        output.parentFile?.mkdirs()
        val notes = File(notesPath)
        ZipOutputStream(FileOutputStream(output)).use { zip ->
            add(zip, File(BackupPaths.getDatabasePath(context)), DB_NAME)
            notes.walkTopDown().filter { it.isFile }.forEach {
                add(zip, it, notes.name + "/" + it.relativeTo(notes).invariantSeparatorsPath)
            }
        }
        return true
    }

    private fun add(zip: ZipOutputStream, file: File, name: String) {
        zip.putNextEntry(ZipEntry(name))
        FileInputStream(file).use { it.copyTo(zip) }
        zip.closeEntry()
    }

    /**
     * Unpacks the zip at archivePath into destDir, overwriting files of the same name. An archive
     * without the database is refused with an IOException.
     */
    fun restore(archivePath: String, destDir: File) {
        var hasDatabase = false
        ZipInputStream(FileInputStream(archivePath)).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val target = File(destDir, entry.name)
                // Entries may not point outside destDir ("../").
                if (!target.canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                    throw IOException("Bad entry " + entry.name)
                }
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    target.parentFile?.mkdirs()
                    FileOutputStream(target).use { zip.copyTo(it) }
                    hasDatabase = hasDatabase || entry.name == DB_NAME
                }
                entry = zip.nextEntry
            }
        }
        if (!hasDatabase) throw IOException("No $DB_NAME in $archivePath")
    }
}
