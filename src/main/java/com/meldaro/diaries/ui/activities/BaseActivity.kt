package com.meldaro.diaries.ui.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the screen's layout, lets the subclass set up its views, and turns Up into onHomePressed.
 */
abstract class BaseActivity : AppCompatActivity() {

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun setupViews()

    /**
     * Up goes back by default.
     */
    open fun onHomePressed() {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        setupViews()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onHomePressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
