/*
 * Immutable service function definition; by default both commands are empty, confirmation is
 * required and the function is disabled.
 */
package com.dradavia.coodiag.core.ecuprofile.model

data class EcuServiceFunctionDefinition(
    val id: String,
    val nameEn: String,
    val nameDe: String,
    val startCommand: String = "",
    val stopCommand: String = "",
    val requiresConfirmation: Boolean = true,
    val usbPreferred: Boolean = false,
    val enabled: Boolean = false,
    val descriptionEn: String = "",
    val descriptionDe: String = ""
) {
    /**
     * False always picks nameDe, with no fallback when the chosen name is blank.
     */
    fun localizedName(isEnglish: Boolean): String = if (isEnglish) nameEn else nameDe
}
