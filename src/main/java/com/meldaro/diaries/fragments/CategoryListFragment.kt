/*
 * Lists every category from the database helper in a RecyclerView and offers an add action that
 * opens EditCategoryActivity. setupViews configures the shared list layout, installs the adapter
 * and then starts the first load. loadCategories refills that same adapter each time resume is
 * called, so new entries appear after returning from the editor. Subclasses can replace the
 * adapter, the load and the editor through the open methods.
 */
package com.meldaro.diaries.fragments

import android.content.Intent
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.animation.AnimationUtils
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.adapters.CategorySpinnerAdapter
import com.meldaro.diaries.callbacks.Resumable
import com.meldaro.diaries.db.support.HelperFactory
import com.meldaro.diaries.ui.activities.edit.EditCategoryActivity
import com.meldaro.diaries.ui.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_list.*

open class CategoryListFragment : BaseFragment(), Resumable {
    override fun getTitle() = R.string.navigation_menu_categories

    override fun getLayoutId() = R.layout.fragment_list

    override fun setupViews() {
        setHasOptionsMenu(true)

        // Padding is cleared so the list fills the shared fragment_list layout edge to edge.
        entity_recycler.setPadding(0, 0, 0, 0)
        entity_recycler.setProgressBar(progress_bar)
        entity_recycler.setEmptyView(empty_view)

        empty_view_text.setText(R.string.categories_list_empty)
        empty_view_image.setImageResource(R.drawable.empty_list_category)

        // The adapter must be set before loadCategories runs, because the load casts
        // entity_recycler.adapter.
        entity_recycler.adapter = createAdapter()
        entity_recycler.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down))
        entity_recycler.scheduleLayoutAnimation()

        loadCategories()
    }

    // A subclass returning a different adapter type must also override loadCategories, which casts
    // to CategorySpinnerAdapter.
    protected open fun createAdapter(): RecyclerView.Adapter<*> {
        return CategorySpinnerAdapter(context!!)
    }

    protected open fun loadCategories() {
        // Posting to the fragment's handler defers the query to a later main-thread turn, and
        // BaseFragment drops the pending post if the view is destroyed first.
        handler.post {
            val adapter = entity_recycler.adapter as CategorySpinnerAdapter
            adapter.setItems(HelperFactory.getHelper().categories)
        }
    }

    protected open fun openEditor() {
        val intent = Intent(context, EditCategoryActivity::class.java)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (isVisible) {
            inflater.inflate(R.menu.menu_add, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.edit_add) {
            openEditor()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun resume() {
        loadCategories()
    }
}
