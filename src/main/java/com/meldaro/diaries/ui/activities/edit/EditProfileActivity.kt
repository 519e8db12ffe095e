/*
 * Fills a profile edit form from a Profile, records analytics when a profile is saved or deleted,
 * and can add default reminders for a new profile. bindProfile must run first. It sets the
 * lateinit item, which saveProfile reads for the decoded photo. It also stores profileType, which
 * saveProfile compares with the saved type and onProfileDeleted reports. Every view lookup goes
 * through findViewCached, so each id is resolved only once per activity.
 */
package com.meldaro.diaries.ui.activities.edit

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.meldaro.diaries.R
import com.meldaro.diaries.adapters.profile.TutorialProfilePresenter
import com.meldaro.diaries.services.analytics.AnalyticsTracker
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.entities.ProfileType
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.ui.activities.tutorial.DefaultEventsTask
import com.meldaro.diaries.ui.activities.tutorial.ui.TutorialProfileItem
import com.meldaro.diaries.util.AppHelper
import com.meldaro.diaries.util.ViewHelper
import de.hdodenhof.circleimageview.CircleImageView
import java.io.File

class EditProfileActivity : BaseProfileEditActivity() {

    /**
     * Set only in bindProfile; reading it earlier, as saveProfile does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var item: TutorialProfileItem
    /**
     * Type captured at bind time, before any edit, so saveProfile can tell whether the type
     * changed.
     */
    private var profileType: ProfileType? = null

    override val screenName: String get() {
        return "profiles"
    }

    override val layoutResId: Int get() {
        return com.meldaro.diaries.bills.R.layout.activity_edit_profile_new
    }

    override fun getAvatarView(): CircleImageView {
        return findViewCached<View>(R.id.tutorial_target_profile).findViewById(R.id.profile_avatar)
    }

    override fun getProfileNameView(): EditText {
        return findViewCached<EditText>(R.id.tutorial_profile_name)
    }

    override fun bindProfile(profile: Profile) {
        profileType = profile.type
        item = TutorialProfileItem(profile)
        val avatar = item.avatar
        // The avatar is a file name under filesDir; if decoding fails, BitmapFactory returns null
        // and photo stays null.
        if (!avatar.isNullOrEmpty()) {
            item.photo = BitmapFactory.decodeFile(File(filesDir, avatar).absolutePath)
        }
        // The presenter draws the item, including any decoded photo, into the root layout and
        // receives whether the profile is new.
        val presenter = TutorialProfilePresenter(this, null,
                findViewCached<ConstraintLayout>(R.id.tutorial_profile_root), profile.isNew)
        presenter.bind(item)
        val icon = findViewCached<ImageView>(R.id.tutorial_profile_configure)
        ViewHelper.tintDrawable(icon.drawable,
                ContextCompat.getColor(this, com.meldaro.diaries.bills.R.color.preference_icon))
        val textColor = ContextCompat.getColor(this, com.meldaro.diaries.bills.R.color.text_dark)
        // All six profile-type entries get the same dark text colour.
        findViewCached<View>(R.id.profile_type_1).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<View>(R.id.profile_type_2).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<View>(R.id.profile_type_3).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<View>(R.id.profile_type_4).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<View>(R.id.profile_type_5).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<View>(R.id.profile_type_6).findViewById<AppCompatTextView>(R.id.profile_name).setTextColor(textColor)
        findViewCached<EditText>(R.id.tutorial_profile_name).setTextColor(textColor)
        // Moves the cursor to the end of the existing name.
        findViewCached<EditText>(R.id.tutorial_profile_name).setSelection(findViewCached<EditText>(R.id.tutorial_profile_name).text.length)

        // The posted runnable below makes the root visible again, so it stays hidden for the rest
        // of this pass.
        findViewCached<ViewGroup>(R.id.tutorial_profile_root).visibility = View.INVISIBLE

        // Show the root again once the queued layout pass has run
        findViewCached<View>(R.id.tutorial_profile_root).post {
            findViewCached<ViewGroup>(R.id.tutorial_profile_root).visibility = View.VISIBLE
        }

        // Toggles the checked state by hand on each click.
        findViewCached<CheckedTextView>(R.id.create_default_reminders).setOnClickListener {
            findViewCached<CheckedTextView>(R.id.create_default_reminders).isChecked = !findViewCached<CheckedTextView>(R.id.create_default_reminders).isChecked
        }
    }

    override fun saveProfile(profile: Profile) {
        val isNew = profile.isNew
        AnalyticsTracker.trackEvent(this, "profiles", AppHelper.createArgsBundle("edit_actions",
                if (isNew) "added" else "edited"))

        // A new profile reports its type as added. A type change reports the old type as removed
        // and the new one as added, for example bound as A and saved as B. An edit that keeps the
        // type reports nothing, and a null type throws.
        if (isNew) {
            AnalyticsTracker.trackProfile(this, profile.type!!, true)
        } else if (profileType != profile.type!!) {
            if (profileType != null) {
                AnalyticsTracker.trackProfile(this, profileType!!, false)
            }
            AnalyticsTracker.trackProfile(this, profile.type!!, true)
        }
        // If no new avatar was chosen but a photo was decoded at bind time, the photo is written
        // and the flag is set before the base class saves.
        if (!isAvatarChanged && item.photo != null) {
            saveAvatarBitmap(item.photo!!)
            isAvatarChanged = true
        }
        super.saveProfile(profile)

        // Runs after the base save, and only for new profiles with the box checked; once the task
        // finishes, its callback makes this profile current.
        if (isNew) {
            if (findViewCached<CheckedTextView>(R.id.create_default_reminders).isChecked) {
                DefaultEventsTask(this, mutableListOf(profile), false) {
                    AppPreferences.setCurrentProfileId(this, profile.id)
                }.execute()
            }
        }
    }

    override fun onProfileDeleted() {
        // Throws if bindProfile never ran or the bound type was null.
        AnalyticsTracker.trackProfile(this, profileType!!, false)
        super.onProfileDeleted()
        AnalyticsTracker.trackEvent(this, "profiles", AppHelper.createArgsBundle("edit_actions", "deleted"))
    }

    override fun onResume() {
        super.onResume()

        // The menu is null until it has been created; the delete item's visibility is checked
        // again on every resume.
        optionsMenu?.run {
            findItem(com.meldaro.diaries.bills.R.id.edit_delete)?.run {
                isVisible = canBeDeleted(getCurrentProfile())
            }
        }
    }

    // Views looked up once by id and reused afterwards
    private val viewCache: MutableMap<Int, View> = HashMap()
    /**
     * The cast is unchecked, so asking for the wrong T fails only where the result is used as that
     * type.
     */
    override fun <T : View> findViewCached(resourceId: Int): T {
        return (viewCache[resourceId] ?: findViewById<View>(resourceId).also { viewCache[resourceId] = it }) as T
    }
}
