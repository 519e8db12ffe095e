package com.meldaro.diaries.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatSpinner
import com.meldaro.diaries.bills.R

/**
 * Spinner that also reports reselecting the current item, so choosing the same entry again still
 * reaches onItemSelected.
 */
class NDSpinner @JvmOverloads constructor(context: Context,
                                          attrs: AttributeSet? = null,
                                          defStyleAttrs: Int = R.attr.spinnerStyle,
                                          mode: Int = -1) // -1 is Spinner's private MODE_THEME
    : AppCompatSpinner(context, attrs, defStyleAttrs, mode) {

    override fun setSelection(position: Int) {
        // Checked before super, because afterwards selectedItemPosition already equals position
        // and the check would always be true.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

    override fun setSelection(position: Int, animate: Boolean) {
        // Same check as the single-argument overload, taken before super for the same reason.
        val sameSelected = position == selectedItemPosition
        super.setSelection(position, animate)
        if (sameSelected) {
            // Spinner does not call the OnItemSelectedListener if the same item is selected, so do it manually now
            onItemSelectedListener?.onItemSelected(this, selectedView, position, selectedItemId)
        }
    }

}
