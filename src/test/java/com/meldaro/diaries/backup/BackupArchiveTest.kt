/*
 * Checks the pieces the restore depends on, without going through any screen.
 * BackupArchiver.restore must throw IOException for an archive that lacks the diaries.db entry or
 * has an entry that resolves outside the destination. DatabaseValidator must accept the app's own
 * database and reject plain text or a foreign SQLite file. ProfilePhotoExporter must keep a
 * profile's image blob until the avatar file is really written. RestoreTask must fail on a file
 * that is not an archive, yet replace the database from a real one. All tests share the
 * Robolectric application and the database behind HelperFactory.helper.
 */
package com.meldaro.diaries.backup

import android.graphics.Bitmap
import android.net.Uri
import com.meldaro.diaries.cloud.drive.BackupPaths
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.services.cloud.backup.BackupArchiver
import com.meldaro.diaries.services.cloud.backup.DatabaseValidator
import com.meldaro.diaries.services.cloud.drive.support.ProfilePhotoExporter
import com.meldaro.diaries.services.cloud.drive.support.RestoreResult
import com.meldaro.diaries.services.cloud.drive.tasks.RestoreTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The archive format, the database check and the database swap the restore rests on. */
@RunWith(RobolectricTestRunner::class)
class BackupArchiveTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so BackupPaths is asked for the path on every use rather than once when the test
     * object is built.
     */
    private val dbFile get() = File(BackupPaths.getDatabasePath(app))

    /**
     * Writes each (name, text) pair as one entry, in the given order, and returns the same file so
     * the call can be passed straight to refuses. Names such as "../evil" are stored exactly as
     * written.
     */
    private fun zip(file: File, vararg entries: Pair<String, String>) = file.also {
        ZipOutputStream(FileOutputStream(it)).use { z -> for ((n, t) in entries) { z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()) } }
    }

    /**
     * True only when restore throws IOException. A normal return gives false, and any other
     * exception escapes and fails the test.
     */
    private fun refuses(archive: File, dest: File) = try {
        BackupArchiver.restore(archive.path, dest); false
    } catch (e: IOException) { true }

    @Test
    fun archiveWithoutTheDatabaseOrWithAnEntryOutsideIsRefused() {
        val dest = File(app.cacheDir, "dest").apply { mkdirs() }
        // Holds only a note photo and no diaries.db, so it must be refused.
        assertTrue(refuses(zip(File(app.cacheDir, "n.data"), "notes/1/p.jpg" to "x"), dest))
        // The escaping entry sits next to a valid diaries.db entry, so this refusal can only come
        // from the "../evil" name. Resolved against cacheDir/dest, that name points to
        // cacheDir/evil.
        assertTrue(refuses(zip(File(app.cacheDir, "e.data"), "../evil" to "x", "diaries.db" to "x"), dest))
        // The refusal must happen before anything is written, so nothing may appear one level
        // above dest.
        assertFalse(File(app.cacheDir, "evil").exists())
    }

    @Test
    fun validatorRefusesWhatIsNotTheAppsDatabase() {
        // Checkpoint first, so the file read from disk holds what is committed.
        HelperFactory.helper.checkpoint()
        assertTrue(DatabaseValidator.isValidDatabase(app, dbFile.path))
        val text = File(app.cacheDir, "t.db").apply { writeText("not a database") }
        assertFalse(DatabaseValidator.isValidDatabase(app, text.path))
        // A rejected file must be left as it was: not deleted, not emptied.
        assertEquals("not a database", text.readText())
        // A real SQLite file with an unrelated table must still be refused. use closes the
        // connection and yields the file behind it.
        val other = app.openOrCreateDatabase("other.db", 0, null).use { it.execSQL("CREATE TABLE x (a)"); File(it.path) }
        assertFalse(DatabaseValidator.isValidDatabase(app, other.path))
    }

    @Test
    fun avatarBlobStaysWhileItsFileCannotBeWritten() {
        // A 4×4 PNG encoded to bytes serves as the stored avatar blob.
        val blob = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val profile = Profile("Anna", imageBlob = blob).also { HelperFactory.helper.create(it, Profile::class) }
        // Turns filesDir/name into a directory by creating a file inside it, so nothing can be
        // written as a file at that path.
        fun blocked(name: String) = File(app.filesDir, name).also { File(it, "x").apply { parentFile!!.mkdirs(); writeText("x") } }
        // Reads the profile back by id after exporting, so the checks see the stored row and not
        // the object in memory.
        fun export(): Profile? { ProfilePhotoExporter(app).exportAll(); return HelperFactory.helper[Profile::class, profile.id] }
        // the temp file cannot be written, then the avatar's name cannot be taken
        val temp = blocked("profile_photo_temp")
        assertTrue(export()!!.imageBlob!!.contentEquals(blob))
        temp.deleteRecursively()
        // The temp path is free again, but the final name ava_<id> is a directory, so the blob
        // must still stay.
        val avatar = blocked("ava_" + profile.id)
        assertTrue(export()!!.imageBlob!!.contentEquals(blob))
        avatar.deleteRecursively()
        // With both paths free, the export writes the avatar as a regular file and clears the
        // blob.
        assertEquals(null, export()!!.imageBlob)
        assertTrue(avatar.isFile)
    }

    @Test
    fun restoreFromAFileRefusesOtherFilesAndReplacesTheDatabase() {
        // Clears FileProvider's static roots, which could still point at directories from an
        // earlier test.
        resetFileProvider()
        HelperFactory.helper.deleteAll(Profile::class)
        HelperFactory.helper.create(Profile("Earlier"), Profile::class)
        HelperFactory.helper.checkpoint()
        val good = File(app.cacheDir, "good.data")
        // The archive is made from the checkpointed database that holds only "Earlier". The first
        // path names a directory that this test never creates.
        BackupArchiver.backup(app, File(app.cacheDir, "none").path, good.path)
        // "Later" is stored only after the archive exists. Finding just "Earlier" after the
        // restore therefore proves the database file was replaced.
        HelperFactory.helper.create(Profile("Later"), Profile::class)

        // A Uri to a file this test never creates must give Failed and leave the data alone.
        assertEquals(RestoreResult.Failed, RestoreTask(app, Uri.fromFile(File(app.cacheDir, "x.txt"))).execute().get())

        assertEquals(RestoreResult.Success, RestoreTask(app, Uri.fromFile(good)).execute().get())
        // Rebuilds the helper from the application, so the query reads the restored file and not
        // the connection opened before the swap.
        HelperFactory.setHelper(app)
        assertEquals(listOf("Earlier"), HelperFactory.helper.getAll(Profile::class).map { it.name })
    }
}
