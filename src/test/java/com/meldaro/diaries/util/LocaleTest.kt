package com.meldaro.diaries.util

import com.meldaro.diaries.preferences.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LocaleTest {

    /** On a first start DiaryApplication picks a supported language (an unsupported device language falls back), stores and applies it. */
    @Test
    @Config(qualifiers = "fr")
    fun firstStartStoresAndAppliesTheLocale() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("en", AppPreferences.getLocale(app))
        assertEquals("en", app.resources.configuration.locales[0].language)
    }
}
