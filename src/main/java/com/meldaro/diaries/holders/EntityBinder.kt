package com.meldaro.diaries.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Base of the list rows: an adapter hands each row its item through bind.
 */
abstract class EntityBinder<T>(view: View) : RecyclerView.ViewHolder(view) {

    abstract fun bind(item: T)
}
