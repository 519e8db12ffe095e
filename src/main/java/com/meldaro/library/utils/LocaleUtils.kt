package com.meldaro.library.utils

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.ArrayRes
import java.util.Locale

object LocaleUtils {
    /**
     * The device language when the app offers it (one of the codes in langCodes), else default.
     */
    fun initLocale(context: Context, @ArrayRes langCodes: Int, default: String): String {
        val language = Locale.getDefault().language
        return if (context.resources.getStringArray(langCodes).contains(language)) language else default
    }

    /**
     * Makes the language the default locale and the locale of the context's resources. Nothing
     * happens without a context or a language.
     */
    fun setLocale(context: Context?, language: String?) {
        if (context == null || language == null) return
        val locale = Locale(language)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
