/*
 * Feeds one flat list of categories both to a spinner and, through Groupie, to a RecyclerView,
 * with each category wrapped in its own one-item Section. setItems rebuilds the whole list in a
 * fixed order: an optional "all" entry, an optional "no category" entry, the categories
 * parent-first, then an optional "add category" entry. Positions therefore shift with the
 * constructor flags. getView and getDropDownView read the same list by position, and subclasses
 * can change the "no category" label through noCategoryName.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.meldaro.diaries.R.id
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.entities.Category
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.Item
import com.xwray.groupie.Section
import com.xwray.groupie.GroupieViewHolder

open class CategorySpinnerAdapter(
    private val context: Context,
    items: List<Category> = ArrayList(),
    private val allowEmpty: Boolean = false,
    private val canAdd: Boolean = false,
    private val addAll: Boolean = false
) :
    GroupAdapter<GroupieViewHolder>(), SpinnerAdapter {

    init {
        setItems(items)
    }

    private fun sectionOf(category: Category): Section {
        return Section().also {
            it.add(CategorySection(category))
        }
    }

    private fun nameOf(category: Category, withPaddings: Boolean): String {
        // The drop-down shows the padded name; the closed spinner shows the plain name, asserted
        // non-null.
        return if (withPaddings) category.nameWithPaddings else category.name!!
    }

    // Adds the children of the given parent depth-first, so nested categories follow their parent
    private fun addChildren(parent: Category?, items: List<Category>) {
        // Matches on parent id, so a null parent picks the top-level categories. With A and C at
        // top level and B under A, the order is A, B, C. A category whose parent is not in the
        // list is never added.
        val children = items.filter { it.parent?.id == parent?.id }
        children.forEach {
            add(sectionOf(it))
            addChildren(it, items)
        }
    }

    fun setItems(items: List<Category>) {
        // Clearing first lets repeated calls replace the list instead of appending to it.
        clear()
        if (addAll) {
            add(sectionOf(Category("- ${context.getString(R.string.main_list_filter_all)} -")))
        }
        if (allowEmpty) {
            // -2 marks the "no category" entry
            add(sectionOf(Category("- ${noCategoryName()} -").apply {
                id = -2
            }))
        }
        if (items.isNotEmpty()) {
            addChildren(null, items)
        }
        if (canAdd) {
            // -3 marks the "add category" entry
            add(sectionOf(Category("- ${context.getString(R.string.edit_add_category)} -").apply {
                id = -3
            }))
        }
    }

    protected open fun noCategoryName(): String {
        return context.getString(R.string.reminder_no_category)
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
    }

    override fun getCount(): Int {
        return itemCount
    }

    override fun getItemId(position: Int): Long {
        // The item id is the category id passed to CategorySection's constructor, so the "no
        // category" row returns -2 and the "add category" row returns -3.
        val item = getItem(position)
        return item.id
    }

    override fun isEmpty(): Boolean {
        return count == 0
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        view.findViewById<TextView>(android.R.id.text1).text =
            nameOf((getItem(position) as CategorySection).category, true)
        view.findViewById<TextView>(android.R.id.text1)
            .setTextColor(ContextCompat.getColor(context, R.color.text_dark))
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView
            ?: LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        val textView = view.findViewById<TextView>(android.R.id.text1)
        textView.text =
            nameOf((getItem(position) as CategorySection).category, false)
        // getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX and is not scaled
        // a second time.
        textView.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.default_text_size)
        )
        view.setPadding(0, 0, 0, 0)
        return view
    }

    /**
     * The Groupie item id is the category id. In a RecyclerView the row shows the padded name, and
     * tapping it opens EditCategoryActivity with the category under the extra "entity".
     */
    class CategorySection(val category: Category) : Item<GroupieViewHolder>(category.id) {

        override fun bind(view: GroupieViewHolder, position: Int) {
            view.itemView.findViewById<TextView>(R.id.category_title).text =
                category.nameWithPaddings

            view.itemView.setOnClickListener {
                view.itemView.context.startActivity(
                    Intent(
                        view.itemView.context,
                        EditCategoryActivity::class.java
                    ).also {
                        it.putExtra("entity", category)
                    })
            }
        }

        override fun getLayout(): Int {
            return R.layout.item_category
        }
    }
}
