/*
 * Drives an entity through its editor. BaseActivity.onCreate sets layoutResId as the content and
 * calls setupViews, which sets up the toolbar and then runs initViews, whose default binds the
 * entity. The menu then runs validateProfile and saveProfile, or the delete dialog and
 * onProfileDeleted. The subclass supplies the class, titles, layout, warning and the bind,
 * validate and delete steps. saveProfile defaults to createOrUpdate through the shared helper.
 */
package com.meldaro.diaries.ui.activities.edit

import android.app.Activity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Entity
import com.meldaro.diaries.ui.activities.BaseActivity
import kotlin.reflect.KClass

/**
 * Base of the editors. Subclasses set `profile` before onCreate; the layout's toolbar (if any)
 * becomes the action bar, titled new or edit. Save stores a valid profile, delete asks first; both
 * finish with RESULT_OK for the caller. Back discards the changes.
 */
abstract class BaseEditActivity<T : Entity> : BaseActivity() {

    /**
     * Read by setupViews, the menu and getCurrentProfile; reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var profile: T

    var optionsMenu: Menu? = null

    abstract fun getClazz(): KClass<T>

    abstract val editTitleResId: Int

    abstract val newTitleResId: Int

    abstract val layoutResId: Int

    abstract fun getDeleteWarning(): String?

    abstract fun bindProfile(profile: T)

    abstract fun validateProfile(profile: T): Boolean

    protected abstract fun onProfileDeleted()

    open fun initViews() {
        bindProfile(profile)
    }

    /**
     * Delete is offered only for a non-null entity whose isNew is false.
     */
    open fun canBeDeleted(profile: T?): Boolean = profile != null && !profile.isNew

    open fun saveProfile(profile: T) {
        HelperFactory.getHelper().createOrUpdate(profile, getClazz())
    }

    open fun <V : View> findViewCached(resourceId: Int): V = findViewById(resourceId)

    fun getCurrentProfile(): T = profile

    override fun getLayoutId(): Int = layoutResId

    override fun setupViews() {
        findViewById<Toolbar>(R.id.toolbar)?.let {
            setSupportActionBar(it)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            setTitle(if (profile.isNew) newTitleResId else editTitleResId)
        }
        initViews()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_save, menu)
        // Both menus are inflated into one menu, so the delete item always exists and is then
        // hidden when canBeDeleted is false.
        menuInflater.inflate(R.menu.menu_edit, menu)
        menu.findItem(R.id.edit_delete).isVisible = canBeDeleted(profile)
        optionsMenu = menu
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // If validateProfile returns false, the screen stays open and nothing is saved.
            R.id.edit_save -> if (validateProfile(profile)) {
                saveProfile(profile)
                finishWithResult()
            }
            // Deletion runs only from the dialog's positive button; cancel just closes the dialog.
            R.id.edit_delete -> AlertDialog.Builder(this)
                    .setMessage(getDeleteWarning())
                    .setPositiveButton(R.string.common_delete) { _, _ ->
                        onProfileDeleted()
                        finishWithResult()
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
