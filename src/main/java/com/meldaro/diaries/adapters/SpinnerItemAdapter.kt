/*
 * Adapts ContextLabeled items for a spinner and labels each row through getItemLabel, which
 * subclasses may override. With promptEnabled, the last item is dropped from the count, so it is
 * never offered as a row. The closed view and the drop-down rows both inflate spinner_drop_down.
 * The closed view also gets the default text size and no padding.
 */
package com.meldaro.diaries.adapters

import android.content.Context
import android.util.TypedValue.COMPLEX_UNIT_PX
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.meldaro.diaries.bills.R
import com.meldaro.diaries.callbacks.ContextLabeled

open class SpinnerItemAdapter<T : ContextLabeled> (
    context: Context, items: List<T>,
    private val promptEnabled: Boolean = false
) : ArrayAdapter<T>(context, android.R.layout.simple_spinner_dropdown_item, items) {

    /**
     * Default label comes from the item's own toLabel with this adapter's context.
     */
    open fun getItemLabel(item: T): String? {
        return item.toLabel(context)
    }

    override fun getCount(): Int {
        var count = super.getCount()
        // The count > 0 guard keeps an empty list at 0 instead of -1; for example, 4 items with
        // the prompt give a count of 3.
        if (promptEnabled && count > 0) {
            count--
        }
        return count
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        view!!.findViewById<TextView>(android.R.id.text1).text = getItemLabel(getItem(position)!!)
        return view
    }

    override fun getItemId(position: Int): Long {
        // Ids come from each item's itemId rather than its position.
        return getItem(position)!!.itemId
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.spinner_drop_down, parent, false)
        }
        view!!.findViewById<TextView>(android.R.id.text1).apply {
            text = getItemLabel(getItem(position)!!)
            // The size is applied in pixels because getDimension already returns the dimension
            // converted to px.
            setTextSize(COMPLEX_UNIT_PX, this@SpinnerItemAdapter.context.resources.getDimension(R.dimen.default_text_size))
        }
        view.setPadding(0, 0, 0, 0)
        return view
    }
}
