package com.dradavia.coodiag.core.settings

import android.content.Context
import android.content.SharedPreferences

/**
 * Keeps [SettingsData] in the app's private SharedPreferences. The server addresses for the app
 * update and the diagnostic-log upload are settings of the same file; they are blank until set.
 */
object SettingsStore {
    const val PREFS_NAME = "coodiag_settings"
    private const val KEY_MY_NAME = "my_name"
    private const val KEY_MY_PHONE = "my_phone"
    private const val KEY_MY_MOTORCYCLE = "my_motorcycle"
    private const val KEY_CUSTOM_MOTORCYCLE = "custom_motorcycle"
    private const val KEY_MOTORCYCLE_BRAND = "motorcycle_brand"
    private const val KEY_MOTORCYCLE_MODEL = "motorcycle_model"
    private const val KEY_DEALER_NAME = "dealer_name"
    private const val KEY_DEALER_PHONE = "dealer_phone"
    private const val KEY_DEALER_MAIL = "dealer_mail"
    private const val KEY_LANGUAGE = "language"
    private const val KEY_INCLUDE_RAW_LOG = "include_raw_log_in_report"
    private const val KEY_SHARE_DIAGNOSTIC_LOGS = "share_diagnostic_logs"
    const val KEY_UPDATE_CHECK_URL = "update_check_url"
    const val KEY_LOG_UPLOAD_URL = "log_upload_url"

    fun load(context: Context): SettingsData {
        val prefs = prefs(context)
        val defaults = SettingsData()
        fun text(key: String, default: String) = prefs.getString(key, default) ?: default
        return SettingsData(
            myName = text(KEY_MY_NAME, defaults.myName),
            myPhone = text(KEY_MY_PHONE, defaults.myPhone),
            myMotorcycle = MotorcycleOptions.normalize(text(KEY_MY_MOTORCYCLE, defaults.myMotorcycle)),
            customMotorcycle = text(KEY_CUSTOM_MOTORCYCLE, defaults.customMotorcycle),
            motorcycleBrand = text(KEY_MOTORCYCLE_BRAND, defaults.motorcycleBrand),
            motorcycleModel = text(KEY_MOTORCYCLE_MODEL, defaults.motorcycleModel),
            dealerName = text(KEY_DEALER_NAME, defaults.dealerName),
            dealerPhone = text(KEY_DEALER_PHONE, defaults.dealerPhone),
            dealerMail = text(KEY_DEALER_MAIL, defaults.dealerMail),
            language = AppLanguage.entries.firstOrNull { it.name == prefs.getString(KEY_LANGUAGE, null) }
                ?: defaults.language,
            includeRawLogInReport = prefs.getBoolean(KEY_INCLUDE_RAW_LOG, defaults.includeRawLogInReport),
            shareDiagnosticLogsWithCoodiag = prefs.getBoolean(KEY_SHARE_DIAGNOSTIC_LOGS, defaults.shareDiagnosticLogsWithCoodiag)
        )
    }

    /**
     * Written with commit, so an activity recreated right after a language change reads the new value.
     */
    fun save(context: Context, settings: SettingsData) {
        prefs(context).edit()
            .putString(KEY_MY_NAME, settings.myName)
            .putString(KEY_MY_PHONE, settings.myPhone)
            .putString(KEY_MY_MOTORCYCLE, settings.myMotorcycle)
            .putString(KEY_CUSTOM_MOTORCYCLE, settings.customMotorcycle)
            .putString(KEY_MOTORCYCLE_BRAND, settings.motorcycleBrand)
            .putString(KEY_MOTORCYCLE_MODEL, settings.motorcycleModel)
            .putString(KEY_DEALER_NAME, settings.dealerName)
            .putString(KEY_DEALER_PHONE, settings.dealerPhone)
            .putString(KEY_DEALER_MAIL, settings.dealerMail)
            .putString(KEY_LANGUAGE, settings.language.name)
            .putBoolean(KEY_INCLUDE_RAW_LOG, settings.includeRawLogInReport)
            .putBoolean(KEY_SHARE_DIAGNOSTIC_LOGS, settings.shareDiagnosticLogsWithCoodiag)
            .commit()
    }

    /**
     * A server address setting ([KEY_UPDATE_CHECK_URL], [KEY_LOG_UPLOAD_URL]); "" when none is set.
     */
    fun serverUrl(context: Context, key: String): String = prefs(context).getString(key, "").orEmpty().trim()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
