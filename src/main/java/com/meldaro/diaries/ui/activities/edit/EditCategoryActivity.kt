package com.meldaro.diaries.ui.activities.edit

import android.content.Intent
import com.meldaro.diaries.adapters.CategorySpinnerAdapter
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.util.ViewHelper
import kotlinx.android.synthetic.main.activity_edit_category.*

/**
 * Edits the category "entity", or a new one, and returns the saved category as "entity".
 */
class EditCategoryActivity : EditorActivity() {
    private var category = Category()

    override fun getLayoutId(): Int = R.layout.activity_edit_category

    override fun setupViews() {
        super.setupViews()
        (intent.getSerializableExtra("entity") as Category?)?.let { category = it }
        supportActionBar!!.setTitle(R.string.widget_config_category)
        category_edit_name.setText(category.name)
        category_edit_comment.setText(category.comment)
        // Without the category itself the adapter's tree leaves out its children too, so no
        // parent makes a loop; "no category" (-2) is the top level
        category_edit_parent.adapter = CategorySpinnerAdapter(this,
                HelperFactory.getHelper().categories.filter { it.id != category.id }, allowEmpty = true)
        ViewHelper.selectSpinnerItemById(category_edit_parent, category.parent?.id ?: -2L)
    }

    override fun save() {
        category.name = required(category_edit_name) ?: return
        category.comment = category_edit_comment.text.toString()
        val parentId = category_edit_parent.selectedItemId
        category.parent = if (parentId < 0) null else HelperFactory.getHelper()[Category::class, parentId]
        HelperFactory.getHelper().createOrUpdate(category, Category::class)
        done(Intent().putExtra("entity", category))
    }
}
