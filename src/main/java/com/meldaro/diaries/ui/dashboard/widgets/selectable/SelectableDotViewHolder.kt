/*
 * Draws one color dot and makes it selectable. bind parses the string into color first, because
 * bindBackground and bindIndicator both read that field. The check mark shows when the adapter's
 * selected value equals the dot. A click makes the dot the adapter's selected value.
 */
package com.meldaro.diaries.ui.dashboard.widgets.selectable

import android.graphics.Color
import android.graphics.PorterDuff
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.meldaro.diaries.R
import com.meldaro.diaries.bills.R as BillsR
import com.meldaro.diaries.util.ViewHelper

class SelectableDotViewHolder(view: View, private val adapter: SelectableDotAdapter) : RecyclerView.ViewHolder(view) {

    /**
     * Holds CYAN until the first bind replaces it with the parsed dot color.
     */
    private var color: Int = Color.CYAN

    fun bind(dot: String) {
        updateColor(dot)
        bindBackground(dot)
        bindIndicator(dot)
        bindClickListener(dot)
    }

    private fun bindClickListener(dot: String) {
        // Set again on each bind so a recycled view selects the dot it now shows, not an earlier
        // one.
        this.itemView.setOnClickListener { adapter.setSelectedValue(dot) }
    }

    private fun bindIndicator(dot: String) {
        val indicator = itemView.findViewById<ImageView>(R.id.selectable_dot_indicator)
        if (adapter.getSelectedValue() == dot) {
            indicator.setImageResource(BillsR.drawable.ic_done)
            // White check mark on dark dots, black on light ones
            indicator.drawable.setColorFilter(if (ViewHelper.isDarkColor(color)) Color.WHITE else Color.BLACK, PorterDuff.Mode.SRC_IN)
        } else {
            indicator.setImageDrawable(null)
        }
    }

    private fun bindBackground(dot: String) {
        val layout = itemView.findViewById<FrameLayout>(R.id.item_dot)
        // Only the exact string "#FFFFFF" gets the stroked drawable; "#ffffff" takes the tinted
        // path below.
        if (dot == "#FFFFFF") {
            layout.setBackgroundResource(BillsR.drawable.ic_dot_with_stroke)
        } else {
            layout.setBackgroundResource(BillsR.drawable.ic_dot)
            // SRC_IN tints the drawable's opaque pixels with the parsed color and keeps its shape.
            itemView.background.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    private fun updateColor(dot: String) {
        // Throws IllegalArgumentException for a string that Color.parseColor cannot read, which
        // stops the whole bind.
        color = Color.parseColor(dot)
    }
}
