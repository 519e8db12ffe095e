/*
 * Inflates item_category into itself at construction. All three constructor arguments are
 * required, since none has a default.
 */
package com.meldaro.diaries.ui.views

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import com.meldaro.diaries.bills.R

class CategoryView @JvmOverloads constructor(context: Context, attrs: AttributeSet?, defStyle: Int)
    : RelativeLayout(context, attrs, defStyle) {

    init {
        inflate(context, R.layout.item_category, this)
    }

}
