package com.dradavia.coodiag.core.language

import android.content.Context
import android.content.res.Configuration
import com.dradavia.coodiag.core.settings.AppLanguage
import java.util.Locale

/**
 * Applies the language chosen in Settings to a context, so its resources resolve in that language.
 */
object AppLanguageManager {
    fun wrapContext(context: Context, language: AppLanguage): Context {
        val locale = Locale.forLanguageTag(language.localeTag)
        Locale.setDefault(locale)
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocale(locale)
        return context.createConfigurationContext(configuration)
    }
}
