/*
 * Runs the shared create and edit screen for a profile: it validates the name, picks an avatar and
 * stores the result. Every avatar choice goes through one temp file in app storage. A bottom-sheet
 * pick either decodes a bundled drawable, or opens the gallery, after a permission check when
 * needed; gallery images are cropped to a thumbnail, rotated from EXIF data and written to that
 * file. On save, a changed avatar's temp file is renamed to a per-profile file and Picasso's cache
 * is invalidated. onDestroy removes any leftover temp file, and errors appear as snackbars posted
 * through a Handler.
 */
package com.meldaro.diaries.ui.activities.edit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.squareup.picasso.Picasso
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.bottomsheet.AvatarBottomSheet
import com.meldaro.diaries.callbacks.Callback
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.tutorial.utils.ImageSaver
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.Logger as ErrorLogger
import com.meldaro.diaries.util.ViewHelper
import com.meldaro.library.utils.ExifUtil
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File
import kotlin.reflect.KClass

/**
 * Base activity for creating and editing profiles.
 */
abstract class BaseProfileEditActivity : BaseEditActivity<Profile>() {

    /**
     * Set by the bottom-sheet listener as soon as any choice is made, before a gallery image
     * arrives, and by setAvatarBitmap. saveProfile moves the temp file only when this is true and
     * the file exists.
     */
    protected var isAvatarChanged = false

    override fun getClazz(): KClass<Profile> {
        return Profile::class
    }

    /**
     * Get name view for validation
     */
    open fun getProfileNameView(): EditText {
        return findViewById(R.id.profile_name)
    }

    open fun getAvatarView(): CircleImageView {
        return findViewById(R.id.profile_avatar)
    }

    override val editTitleResId: Int
        get() = R.string.activity_profile_edit
    override val newTitleResId: Int
        get() = R.string.activity_profile_new

    abstract val screenName: String

    /**
     * A new File is built on each access, but the path is always the same. It is shared by saving,
     * previewing, renaming and cleanup.
     */
    private val tempAvatarFile: File
        get() = File(filesDir, "ava_temp.png")

    /**
     * With 2 reminders and 3 events the result is base + "\n\n<reminders>: 2\n<events>: 3". The
     * extra newline appears only when both counts are non-zero, and the profile id must not be
     * null.
     */
    override fun getDeleteWarning(): String? {
        var warning = getString(R.string.delete_warning_associated)
        val remindersCount = HelperFactory.getHelper().getActiveRemindersCountForProfile(profile.id!!)
        val eventsCount = HelperFactory.getHelper().getActiveEventsCountForProfile(profile.id!!)
        if (remindersCount != 0L && eventsCount != 0L) {
            warning += "\n"
        }
        if (remindersCount != 0L) {
            warning += "\n" + getString(R.string.reminders_remain) + ": " + remindersCount
        }
        if (eventsCount != 0L) {
            warning += "\n" + getString(R.string.events_remain) + ": " + eventsCount
        }
        return warning
    }

    private fun checkStoragePermission() {
        // The runtime request is made only when the API level is exactly M; every other level goes
        // straight to the gallery. Request code 102 is matched in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M
                && !AppHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 102)
        } else {
            pickImageFromGallery()
        }
    }

    private fun pickImageFromGallery() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        // Request code 180 is the one onActivityResult decodes, and the chooser gets an empty
        // title.
        startActivityForResult(Intent.createChooser(intent, ""), 180)
    }

    private fun postAvatarUpdate(message: String, isBlur: Boolean, deleteAvatar: Boolean = true) {
        // The snackbar and the optional reset run on a later Handler pass. When the caller also
        // shows the temp file, the reset therefore comes after it and the default image wins.
        Handler().post { showAvatarError(message, isBlur, deleteAvatar) }
    }

    private fun showAvatarError(message: String, isBlur: Boolean, deleteAvatar: Boolean) {
        val view = findViewById<View>(R.id.profile_avatar)
        ViewHelper.showSnackbar(view, message, isBlur)
        // Passing null makes showAvatarFromFile fall back to the default drawable; the temp file
        // itself is left in place.
        if (deleteAvatar) {
            showAvatarFromFile(null)
        }
    }

    private fun setAvatarFromResource(res: String) {
        // res is a drawable name resolved through ViewHelper.getDrawableId. The preview is read
        // back from the temp file, so it matches what saveProfile will store.
        val bitmap = BitmapFactory.decodeResource(resources, ViewHelper.getDrawableId(this, res))
        saveAvatarBitmap(bitmap)
        showAvatarFromFile("ava_temp.png")
    }

    /**
     * The gallery path ends here, and the analytics event is tagged with the subclass's
     * screenName.
     */
    open fun setAvatarBitmap(bitmap: Bitmap) {
        saveAvatarBitmap(bitmap)
        showAvatarFromFile("ava_temp.png")
        isAvatarChanged = true

        AnalyticsTracker.trackEvent(this, "profiles",
                AppHelper.createArgsBundle(screenName, "custom_photo_selected")
        )
    }

    fun showAvatarPicker(anchor: View?, profileType: ProfileType?) {
        ViewHelper.hideKeyboard(anchor)

        val bottomSheetFragment = AvatarBottomSheet()
        if (profileType != null) {
            bottomSheetFragment.arguments = AppHelper.createArgsBundle("entity", profileType)
        }
        bottomSheetFragment.setListener(object : Callback.Consumer<String> {
            override fun accept(result: String) {
                isAvatarChanged = true
                // The "ava_camera.png" key starts the gallery flow; any other string is treated as
                // a drawable name.
                when (result) {
                    "ava_camera.png" -> checkStoragePermission()
                    else -> setAvatarFromResource(result)
                }
            }
        })
        bottomSheetFragment.show(supportFragmentManager, "com.meldaro.diaries.fragment_dialog")
    }

    /**
     * Deletion also requires more than one profile in the database, so the last profile cannot be
     * removed.
     */
    override fun canBeDeleted(profile: Profile?): Boolean {
        return super.canBeDeleted(profile)
                && HelperFactory.getHelper().profilesCount > 1
    }

    protected fun saveAvatarBitmap(bitmap: Bitmap) {
        try {
            ImageSaver.save(bitmap, tempAvatarFile)
        } catch (e: Exception) {
            ErrorLogger.logException(e)
            val message = getString(R.string.error_general)
            postAvatarUpdate(message, false)
        }

    }

    override fun bindProfile(profile: Profile) {

        findViewById<CircleImageView>(R.id.profile_avatar).setOnClickListener {
            showAvatarPicker(findViewById<CircleImageView>(R.id.profile_avatar), null)
        }

        // Existing profiles show their name and stored avatar file, while new ones show the
        // default drawable.
        if (!profile.isNew) {
            val nameView = findViewById<EditText>(R.id.profile_name)
            ViewHelper.setTextKeepHint(nameView, profile.name)
            showAvatarFromFile(profile.avatar)
        } else {
            findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(R.drawable.default_ava)
        }

        val fab = findViewById<ImageView>(R.id.profile_photo)
        // The photo button appears after 300 ms by scaling from 0 to 1 over 300 ms.
        fab.postDelayed({
            fab.scaleX = 0f
            fab.scaleY = 0f
            fab.visibility = View.VISIBLE
            fab.animate().scaleX(1f).scaleY(1f).setDuration(300)
                    .setInterpolator(FastOutSlowInInterpolator()).start()
        }, 300)
    }

    open fun showAvatarFromFile(name: String?) {
        // A null name, an empty name or a missing file all fall back to the default drawable. The
        // bitmap goes through the overridable getAvatarView, but the fallback targets
        // profile_avatar directly.
        if (name != null && !name.isEmpty()) {
            val file = File(filesDir, name)
            if (file.exists()) {
                getAvatarView().setImageBitmap(BitmapFactory.decodeFile(file.absolutePath))
                return
            }
        }
        findViewById<CircleImageView>(R.id.profile_avatar).setImageResource(R.drawable.default_ava)
    }

    override fun saveProfile(profile: Profile) {
        // New profiles pass through the base save first; the avatar file name below is built from
        // profile.id.
        if (profile.isNew) {
            super.saveProfile(profile)
        }

        // A pick that was cancelled or refused leaves no temp file, and the stored avatar stays.
        if (isAvatarChanged && tempAvatarFile.exists()) {
            // With id 7 the file becomes "ava_7" in filesDir. The old file is deleted first so the
            // rename does not collide with it.
            profile.avatar = "ava_" + profile.id
            val targetFile = File(filesDir, profile.avatar!!)
            if (targetFile.exists()) {
                targetFile.delete()
            }
            tempAvatarFile.renameTo(targetFile)

            // To make sure, that new image is up-to-date all application-wide
            Picasso.get().invalidate(targetFile)
        }

        // The update runs on every save, including new profiles after the base save.
        HelperFactory.getHelper().update(profile, Profile::class)
    }

    override fun validateProfile(profile: Profile): Boolean {
        // A missing type fails validation without showing any field error.
        if (profile.type == null) {
            return false
        }

        // A name that is empty or only whitespace fails with a field error; otherwise the text is
        // stored untrimmed.
        val name: String = getProfileNameView().text!!.toString()
        if (name.isBlank()) {
            getProfileNameView().error = getString(R.string.error_field_required)
            return false
        }
        profile.name = getProfileNameView().text!!.toString()
        return true
    }

    override val layoutResId: Int
        get() = R.layout.activity_edit_profile


    protected override fun onProfileDeleted() {
        HelperFactory.getHelper().deleteProfile(profile)

        val currentProfileId = AppPreferences.getCurrentProfileId(this, true)
        // Because && binds tighter than ||, the first profile becomes current in two cases: when
        // the deleted profile was current, or when exactly one profile remains and no current id
        // is stored (-1).
        if (currentProfileId == profile.id
                || HelperFactory.getHelper().sizeOf(Profile::class) == 1L
                        && currentProfileId == -1L) {

            val firstProfile = HelperFactory.getHelper().firstProfile
            if (firstProfile != null) {
                AppPreferences.setCurrentProfileId(this, firstProfile.id)
            }
        }
    }

    /* Activity overrides */

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Only an OK result for request 180 is handled. A cancelled pick leaves the temp file
        // untouched, and null data shows an error without resetting the preview.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 180) {
                if (data != null) {
                    try {
                        var bitmap = contentResolver.openInputStream(data.data!!).use {
                            BitmapFactory.decodeStream(it) }
                        // The decode is center-cropped to 300x300 and the full-size bitmap is
                        // recycled. The orientation is then corrected using the source URI.
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 300, 300, ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
                        bitmap = ExifUtil.getCorrectlyOrientedImage(this, bitmap, data.data!!)
                        setAvatarBitmap(bitmap)

                        // Notify that user has handled avatar hint
                        AppPreferences.setAvatarHintHandled(this)
                    } catch (e: Exception) {
                        ErrorLogger.logException(e)
                        postAvatarUpdate(getString(R.string.error_general), true)
                    }

                } else {
                    postAvatarUpdate(getString(R.string.error_general), false, false)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    protected override fun onCreate(savedInstanceState: Bundle?) {
        // The profile comes from the "entity" extra, or is a fresh no-argument instance if that is
        // absent. It is assigned before super.onCreate runs.
        var profile = intent.getSerializableExtra("entity") as? Profile

        if (profile == null) {
            profile = getClazz().java.newInstance()!!
        }

        this.profile = profile

        super.onCreate(savedInstanceState)
    }

    protected override fun onDestroy() {
        // An avatar picked but not saved is discarded here.
        val tempAvatar = tempAvatarFile
        if (tempAvatar.exists()) {
            tempAvatar.delete()
        }
        super.onDestroy()
    }

    /* Permission results */

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Code 102 matches checkStoragePermission. Empty grantResults count as a denial, and a
            // denial resets the preview to the default image.
            102 -> if (grantResults.isNotEmpty()
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImageFromGallery()
            } else {
                val message = getString(R.string.error_permission_denied)
                postAvatarUpdate(message, true)
            }
        }
    }
}
