/*
 * Shows the purchase screen, with a buy button that asks the host activity to purchase
 * "pro_version" and a bulleted feature list rendered from HTML. Views come from a per-fragment
 * cache that onDestroyView empties, so a recreated view hierarchy is never served views from the
 * old one.
 */
package com.meldaro.diaries.purchase

import android.text.Html
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.meldaro.diaries.bills.R
import com.meldaro.diaries.ui.base.BaseFragment
import com.meldaro.diaries.services.billing.PurchaseCallback
import com.meldaro.diaries.util.ViewHelper

class PurchaseFragment : BaseFragment(){
    /**
     * Created on the first lookup and stores only non-null results, so an id that isn't found is
     * searched for again on every call.
     */
    private var cachedViews: HashMap<Int, View>? = null

    // Finds a view by id, caching it while the fragment's view exists
    fun findCachedView(id: Int): View? {
        val views = cachedViews ?: HashMap<Int, View>().also { cachedViews = it }
        return views[id] ?: (view?.findViewById<View>(id))?.also {
            views[id] = it
        }
    }
    fun clearViews() {
        cachedViews?.clear()
    }

    override fun getTitle(): Int = R.string.navigation_menu_purchase

    override fun getLayoutId(): Int = R.layout.fragment_purchase

    override fun setupViews() {
        // Needed for onCreateOptionsMenu below to be called at all. The click handler casts the
        // activity, so the host must implement PurchaseCallback or the cast throws.
        setHasOptionsMenu(true)
        (findCachedView(R.id.purchase_buy_button) as Button).setOnClickListener {
            (activity as PurchaseCallback).purchase("pro_version")
        }

        ViewHelper.tintDrawable((findCachedView(R.id.purchase_buy_button) as Button).background, ContextCompat.getColor(context!!, R.color.colorAccent))
        val proFeatures = resources.getStringArray(R.array.pro_features)
        val sb = StringBuilder()
        var i = 0
        // Each item is a coloured bullet, an em space and the feature text. The colour's hex
        // string drops its first two digits, the alpha, so 0xFF3366CC gives "ff3366cc" and then
        // "3366cc".
        for (feature in proFeatures) {

            sb.append(String.format("<font color=\"#%s\">&#8226;</font>&emsp;%s",
                    Integer.toHexString(ContextCompat.getColor(context!!, R.color.purchase_accent_color)).substring(2), feature))
            // Line breaks go between items only: with three features, <br> follows the first two.
            if (i != proFeatures.size - 1) {
                sb.append("<br>")
            }
            i++
        }
        val featuresTextView = findCachedView(R.id.purchase_features) as TextView
        featuresTextView.text = Html.fromHtml(sb.toString())
    }
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Safe calls leave a menu that lacks these items untouched; super runs after the items are
        // hidden.
        menu.findItem(R.id.edit_add)?.isVisible = false
        menu.findItem(R.id.edit_add_profile)?.isVisible = false
        super.onCreateOptionsMenu(menu, inflater)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }
}
