/*
 * Holds a selected flag that select() sets and deselect() clears; the AdapterView selection
 * callbacks are empty and never touch that flag, so subclasses may override them.
 */
package com.meldaro.diaries.callbacks.selection

import android.view.View
import android.widget.AdapterView

/**
 * List selection tracker
 */
open class SelectionTracker : AdapterView.OnItemSelectedListener {

    private var selected = false

    fun select() {
        selected = true
    }

    fun deselect() {
        selected = false
    }

    fun isSelected(): Boolean = selected

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    }
}
