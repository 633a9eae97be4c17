package com.dradavia.coodiag.core.kwp

/** The K-line wake-up profiles of the KTM models whose M4C ECU also answers on the K-line. */
object KtmKwpFastWakeupProfiles {
    val sxF2023PlusM4c = KwpFastWakeupProfile(
        id = "ktm_sxf_2023_plus_m4c",
        displayName = "KTM SX-F 2023+ (M4C)",
        ecuAddress = 0x12
    )

    val excF2024PlusM4c = KwpFastWakeupProfile(
        id = "ktm_excf_2024_plus_m4c",
        displayName = "KTM EXC-F 2024+ (M4C)",
        ecuAddress = 0x12
    )
}
