/*
 * Shows a list of color strings as dots and keeps at most one selected value. A click in a
 * SelectableDotViewHolder calls setSelectedValue. That rebinds every row, so only the dot equal to
 * the new value shows the check mark.
 */
package com.meldaro.diaries.ui.dashboard.widgets.selectable

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.bills.R

class SelectableDotAdapter(private val items: List<String>, selectedValue: String?) :
        RecyclerView.Adapter<SelectableDotViewHolder>() {
    private var selectedValue: String? = null

    fun setSelectedValue(value: String) {
        selectedValue = value
        // Rebinds every row so the previously selected dot also loses its check mark.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    fun getSelectedValue(): String? {
        return selectedValue
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            SelectableDotViewHolder =
            SelectableDotViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_selectable_dot, parent, false), this)

    override fun onBindViewHolder(holder: SelectableDotViewHolder, position: Int) = holder.bind(items[position])

    /**
     * Property initializers and init blocks run in declaration order, so this runs after the null
     * initializer above and keeps the constructor's value.
     */
    init {
        this.selectedValue = selectedValue
    }
}
