package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import com.dradavia.coodiag.core.ecuprofile.EcuVariantId

/** The OEM variant named by an ECU-type marker (EMS_SAG_M4C_2EN_V1 ...) in the ECU's answers. */
object M4cVariants {
    private val markers = listOf(
        "EMS_SAG_M4C_2EN_V1" to (EcuVariantId.M4C_SAG_2S_EN_V1 to EcuVariantId.M4C_SAG_2S_EN_V1_BOOT),
        "EMS_SAG_M4C_2MX_V1" to (EcuVariantId.M4C_SAG_2S_MX_V1 to EcuVariantId.M4C_SAG_2S_MX_V1_BOOT),
        "EMS_SAG_M4C_4EN_V1" to (EcuVariantId.M4C_SAG_4S_EN_V1 to EcuVariantId.M4C_SAG_4S_EN_V1_BOOT),
        "EMS_SAG_M4C_4MX_V1" to (EcuVariantId.M4C_SAG_4S_MX_V1 to EcuVariantId.M4C_SAG_4S_MX_V1_BOOT),
        "EMS_SAG_M4C_HW6_V1" to (EcuVariantId.M4C_SAG_HW6_V1_BOOT to EcuVariantId.M4C_SAG_HW6_V1_BOOT),
        "EMS_VITESCO_M4C_V1" to (EcuVariantId.M4C_VITESCO_V1 to EcuVariantId.M4C_VITESCO_V1_BOOT),
        "EMS_VITESCO_M4C_V2" to (EcuVariantId.M4C_VITESCO_V2 to EcuVariantId.M4C_VITESCO_V2_BOOT)
    )

    /** A marker followed by BOOT anywhere in the evidence gives the boot-loader variant. */
    fun detectOemCapabilityVariant(evidence: String): EcuVariantId? {
        val upper = evidence.uppercase()
        val (_, variants) = markers.firstOrNull { upper.contains(it.first) } ?: return null
        return if (upper.contains("BOOT")) variants.second else variants.first
    }
}
