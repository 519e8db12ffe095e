// Stand-in for the Drive API's DriveResourceClient over the local app folder (see Drive). A file is
// stored as <id>.data with its metadata in <id>.properties; contents are staged in the cache dir.
package com.google.android.gms.drive

import android.content.Context
import com.google.android.gms.drive.query.Query
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException
import java.util.Properties
import java.util.UUID

class DriveResourceClient internal constructor(private val context: Context) {

    /**
     * The work runs on the calling thread and the returned task is already complete; the Drive
     * API's tasks finish later.
     */
    private fun <T> task(block: () -> T): Task<T> =
        try {
            Tasks.forResult(block())
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun sidecar(data: File) = File(data.parentFile, data.nameWithoutExtension + ".properties")

    fun getAppFolder(): Task<DriveFolder> = task {
        val folder = Drive.appFolder(context)
        if (!folder.isDirectory && !folder.mkdirs()) throw FileNotFoundException("Cannot create $folder")
        DriveFolder(folder)
    }

    /** Oldest first. */
    fun listChildren(folder: DriveFolder): Task<MetadataBuffer> = task {
        val files = folder.file.listFiles().orEmpty().filter { it.name.endsWith(".data") }.sortedBy { it.lastModified() }
        MetadataBuffer(files.map { data ->
            Metadata(data, Properties().apply { sidecar(data).takeIf { it.exists() }?.reader()?.use { load(it) } })
        })
    }

    /** The query has no filters to apply, so every child matches. */
    fun queryChildren(folder: DriveFolder, query: Query): Task<MetadataBuffer> = listChildren(folder)

    fun createContents(): Task<DriveContents> = task { DriveContents(File.createTempFile("drive", ".data", context.cacheDir)) }

    fun createFile(parent: DriveFolder, changeSet: MetadataChangeSet, contents: DriveContents?): Task<DriveFile> = task {
        val data = File(parent.file, UUID.randomUUID().toString() + ".data")
        if (contents == null) data.createNewFile() else {
            contents.file.copyTo(data)
            contents.file.delete()
        }
        sidecar(data).writer().use { changeSet.properties.store(it, null) }
        DriveFile(data)
    }

    /**
     * openMode is ignored here, so read-only contents can still be written, which the Drive API
     * does not allow.
     */
    fun openFile(file: DriveFile, openMode: Int): Task<DriveContents> = task {
        if (!file.file.isFile) throw FileNotFoundException(file.file.path)
        DriveContents(file.file)
    }

    fun delete(resource: DriveResource): Task<Void> {
        if (!resource.file.exists()) return Tasks.forException(FileNotFoundException(resource.file.path))
        sidecar(resource.file).delete()
        resource.file.deleteRecursively()
        return Tasks.forResult(null)
    }
}
