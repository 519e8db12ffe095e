/*
 * The editors shown call super.setupViews first, then setupCategories with their spinner, and read
 * selectedCategory, required and currentProfile in save; done then closes with RESULT_OK. The
 * category choice lives in categoryId, where a negative id means none. The spinner's add item
 * starts EditCategoryActivity, and its result reloads the list and selects the returned category.
 * The menu routes save and delete to the subclass.
 */
package com.meldaro.diaries.ui.activities.edit

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewAnimationUtils
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import com.meldaro.diaries.adapters.CategorySpinnerAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.entities.Profile
import com.meldaro.diaries.preferences.AppPreferences
import com.meldaro.diaries.reminder.dialog.TimePickerHelper
import com.meldaro.diaries.ui.activities.BaseActivity
import com.meldaro.diaries.util.ViewHelper
import java.util.Calendar
import java.util.Date
import kotlin.math.hypot

/**
 * The editors' common parts: the toolbar with Up, the save menu (and delete where canDelete),
 * the circular reveal from the caller's origin, the date and time pickers and the category spinner.
 */
abstract class EditorActivity : BaseActivity() {
    /**
     * A subclass overrides this to true to get the delete item; the default hides it.
     */
    protected open val canDelete: Boolean get() = false
    private var categorySpinner: Spinner? = null
    /**
     * -2 is the "no category" row. The value is kept across spinner reloads, so the choice
     * survives adding a category.
     */
    private var categoryId = -2L

    abstract fun save()

    open fun delete() {}

    override fun setupViews() {
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        if (intent.hasExtra(REVEAL_X)) {
            val root = findViewById<View>(android.R.id.content)
            // Posted so the root already has its size. The reveal radius is the diagonal, so it
            // covers the screen from any origin: 1080×1920 gives about 2203 px. The reveal is
            // skipped if the root is no longer attached when the post runs.
            root.post {
                if (root.isAttachedToWindow) ViewAnimationUtils.createCircularReveal(root, intent.getIntExtra(REVEAL_X, 0),
                        intent.getIntExtra(REVEAL_Y, 0), 0f, hypot(root.width.toFloat(), root.height.toFloat())).start()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_save, menu)
        if (canDelete) menuInflater.inflate(R.menu.menu_edit, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_save -> save()
            R.id.edit_delete -> delete()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // Hands the result (e.g. the saved entity) to the caller, which reloads
    protected fun done(data: Intent? = null) {
        setResult(RESULT_OK, data)
        finish()
    }

    // The trimmed text, or null with the field's error shown when it is empty
    protected fun required(view: EditText): String? = view.text.toString().trim().ifEmpty {
        view.error = getString(R.string.error_field_required)
        view.requestFocus()
        null
    }

    /**
     * The id comes from AppPreferences and the result is nullable. The editors use it only when
     * the entity has no profile yet.
     */
    protected fun currentProfile(): Profile? =
            HelperFactory.getHelper()[Profile::class, AppPreferences.getCurrentProfileId(this, true)]

    protected fun pickDate(calendar: Calendar, onPicked: () -> Unit) {
        // The listener writes year, month and day into the given Calendar, leaving its time fields
        // as they are, before onPicked runs.
        DatePickerDialog(this, { _, year, month, day -> calendar.set(year, month, day); onPicked() },
                calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH]).show()
    }

    /**
     * A non-null onDelete turns on the picker's delete button, and that button runs it.
     */
    protected fun pickTime(date: Date, onDelete: (() -> Unit)? = null, onPicked: (Date) -> Unit) {
        TimePickerHelper(object : TimePickerHelper.TimeSelectListener {
            override fun onTimeSelected(date: Date) = onPicked(date)
        }).show(this, date, onDelete != null, DialogInterface.OnClickListener { _, _ -> onDelete?.invoke() })
    }

    /**
     * Lists "no category" (-2), the categories and "add category" (-3), which opens
     * EditCategoryActivity and then selects the new category.
     */
    protected fun setupCategories(spinner: Spinner, category: Category?) {
        categorySpinner = spinner
        categoryId = category?.id ?: -2L
        loadCategories()
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing add restores the previous selection at once, so the spinner never rests
                // on the add row, then opens the category editor.
                if (id == -3L) {
                    ViewHelper.selectSpinnerItemById(spinner, categoryId)
                    startActivityForResult(Intent(this@EditorActivity, EditCategoryActivity::class.java), REQUEST_CATEGORY)
                } else {
                    categoryId = id
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun loadCategories() {
        // Requires setupCategories to have run first; otherwise this throws NullPointerException.
        val spinner = categorySpinner!!
        spinner.adapter = CategorySpinnerAdapter(this, HelperFactory.getHelper().categories, allowEmpty = true, canAdd = true)
        ViewHelper.selectSpinnerItemById(spinner, categoryId)
    }

    protected val selectedCategory: Category?
        get() = if (categoryId < 0) null else HelperFactory.getHelper()[Category::class, categoryId]

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CATEGORY && resultCode == RESULT_OK) {
            // A result without a category keeps the previous choice. Either way the adapter is
            // rebuilt, so a new category appears in the list.
            categoryId = (data?.getSerializableExtra("entity") as Category?)?.id ?: categoryId
            loadCategories()
        }
    }

    companion object {
        private const val REVEAL_X = "com.meldaro.diaries.extra_circular_reveal_x"
        private const val REVEAL_Y = "com.meldaro.diaries.extra_circular_reveal_y"
        /**
         * 104 differs from EditNoteActivity's 105, since both results pass through this
         * onActivityResult via super.
         */
        private const val REQUEST_CATEGORY = 104
    }
}
