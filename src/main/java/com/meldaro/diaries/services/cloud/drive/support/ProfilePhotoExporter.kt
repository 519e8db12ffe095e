package com.meldaro.diaries.services.cloud.drive.support

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.util.Logger
import java.io.File
import java.io.FileOutputStream

/**
 * Converts avatar stored as BLOB in SQLite to file on disk.
 */
class ProfilePhotoExporter(
    private val context: Context
) {
    fun exportAll() {
        val profiles = HelperFactory.helper.getAll(Profile::class)
        for (profile in profiles) {
            // Profiles with a null or empty blob are skipped; the blob is cleared after export, so
            // a second run does nothing for them.
            if (profile.imageBlob != null && !profile.imageBlob!!.isEmpty()) {
                exportAvatar(profile)
            }
        }
    }

    private fun exportAvatar(profile: Profile) {
        val bmp = BitmapFactory.decodeByteArray(profile.imageBlob, 0, profile.imageBlob!!.size)
        // Without a written temp file the avatar stays as it is, and the blob stays for a later run.
        if (!saveTempPhoto(bmp)) {
            return
        }

        // The file name comes from the profile id: id 7 gives "ava_7" in filesDir.
        profile.avatar = "ava_" + profile.id
        val src = getTempPhotoFile()
        val dst = File(context.filesDir, profile.avatar!!)
        // Any earlier file for this profile is removed before the temp file takes its place.
        dst.delete()
        if (!src.renameTo(dst)) {
            return
        }

        // Clearing the blob and saving the profile keeps later runs from exporting it again.
        profile.imageBlob = null
        HelperFactory.helper.update(profile, Profile::class)
    }

    private fun saveTempPhoto(bmp: Bitmap): Boolean {
        try {
            val photoFile = getTempPhotoFile()
            photoFile.delete()
            FileOutputStream(photoFile).use { fileOutputStream ->
                // compress reports a failed write, such as a full disk, by returning false.
                val written = bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                return written
            }
        } catch (e: Exception) {
            Logger.logException(e)
            return false
        }
    }

    private fun getTempPhotoFile(): File = File(context.filesDir, "profile_photo_temp")
}
