/*
 * Inflates every XML file in the module's res/layout folder with the app theme applied, each into
 * a fresh FrameLayout, so any layout that cannot be built under Robolectric fails the test with
 * its name attached.
 */
package com.meldaro.diaries.res

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.meldaro.diaries.bills.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    /** Every layout of the app inflates with the app's theme, custom views and stand-ins included. */
    @Test
    fun everyLayoutInflates() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme)
        val inflater = LayoutInflater.from(context)
        // The path is relative to the working directory, so the test must run from the module
        // folder; elsewhere list() returns null and the !! throws.
        val names = File("src/main/res/layout").list()!!.map { it.removeSuffix(".xml") }
        assertTrue(names.size > 40)
        for (name in names) {
            val id = context.resources.getIdentifier(name, "layout", context.packageName)
            try {
                inflater.inflate(id, FrameLayout(context), true)
            } catch (e: Exception) {
                throw AssertionError("layout $name", e)
            }
        }
    }
}
