package com.dradavia.coodiag.core.settings

/**
 * The app's UI languages; [localeTag] is the locale that AppLanguageManager applies.
 */
enum class AppLanguage(val localeTag: String) {
    DE("de"),
    EN("en")
}
