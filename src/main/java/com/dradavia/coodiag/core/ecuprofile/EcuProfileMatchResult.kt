/*
 * Holds one family and variant decision with its confidence and reasons. The display names default
 * from the enums, so a copy that changes only familyId keeps the old profileDisplayName.
 */
package com.dradavia.coodiag.core.ecuprofile

/** The profile chosen for the connected ECU; the no-argument form is the generic OBD fallback. */
data class EcuProfileMatchResult(
    val familyId: EcuFamilyId = EcuFamilyId.GENERIC_OBD,
    val variantId: EcuVariantId = EcuVariantId.GENERIC,
    val profileDisplayName: String = familyId.displayName,
    val variantDisplayName: String = variantId.displayName,
    val confidence: Int = 0,
    val matched: Boolean = false,
    val manuallySelected: Boolean = false,
    val reasons: List<String> = emptyList()
) {
    val isGeneric: Boolean
        get() = familyId == EcuFamilyId.GENERIC_OBD

    /**
     * Shows only the family name when there is no variant or it adds nothing; otherwise it gives
     * "Vitesco M4C / M4C Vitesco V1".
     */
    fun combinedDisplayName(): String =
        if (variantId == EcuVariantId.GENERIC || variantDisplayName.isBlank() || variantDisplayName == profileDisplayName) {
            profileDisplayName
        } else {
            "$profileDisplayName / $variantDisplayName"
        }
}
