/*
 * Holds the user's profile, dealer contacts, language and report options as an immutable value.
 */
package com.dradavia.coodiag.core.settings

data class SettingsData(
    val myName: String = "",
    val myPhone: String = "",
    val myMotorcycle: String = "VESPA (AUTOMATIC)",
    val customMotorcycle: String = "",
    val motorcycleBrand: String = "",
    val motorcycleModel: String = "",
    val dealerName: String = "",
    val dealerPhone: String = "",
    val dealerMail: String = "",
    val language: AppLanguage = AppLanguage.DE,
    val includeRawLogInReport: Boolean = true,
    val shareDiagnosticLogsWithCoodiag: Boolean = true
) {
    /**
     * Derived from myMotorcycle alone, which is passed through MotorcycleOptions.normalize; the
     * brand, model and custom fields are not used.
     */
    fun motorcycleDisplayName(): String =
        MotorcycleOptions.normalize(myMotorcycle)
}
