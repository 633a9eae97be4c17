/*
 * Lists the variants an EcuProfileMatchResult can carry, most of them M4C entries plus two KTM
 * India Bosch EMS entries. Each stableId equals the enum name in lower case.
 */
package com.dradavia.coodiag.core.ecuprofile

/** Variants inside a family; GENERIC stands for "no variant known". */
enum class EcuVariantId(val stableId: String, val displayName: String) {
    /**
     * The default variantId of EcuProfileMatchResult; combinedDisplayName then shows the family
     * name alone.
     */
    GENERIC("generic", "Generic"),
    M4C_KTM_HQV_TBI_SERIES("m4c_ktm_hqv_tbi_series", "KTM/HQV/GASGAS TBI series (M4C)"),
    M4C_KTM_SX_2T_TBI("m4c_ktm_sx_2t_tbi", "KTM SX 2T TBI (M4C)"),
    M4C_SAG_2S_EN_V1("m4c_sag_2s_en_v1", "M4C SAG 2S EN V1"),
    M4C_SAG_2S_MX_V1("m4c_sag_2s_mx_v1", "M4C SAG 2S MX V1"),
    M4C_SAG_4S_EN_V1("m4c_sag_4s_en_v1", "M4C SAG 4S EN V1"),
    M4C_SAG_4S_MX_V1("m4c_sag_4s_mx_v1", "M4C SAG 4S MX V1"),
    M4C_VITESCO_V1("m4c_vitesco_v1", "M4C Vitesco V1"),
    M4C_VITESCO_V2("m4c_vitesco_v2", "M4C Vitesco V2"),
    /**
     * The "(boot)" entries are separate ids with their own stableId, not flags on the entries of
     * the same name.
     */
    M4C_VITESCO_V1_BOOT("m4c_vitesco_v1_boot", "M4C Vitesco V1 (boot)"),
    M4C_VITESCO_V2_BOOT("m4c_vitesco_v2_boot", "M4C Vitesco V2 (boot)"),
    M4C_SAG_2S_EN_V1_BOOT("m4c_sag_2s_en_v1_boot", "M4C SAG 2S EN V1 (boot)"),
    M4C_SAG_2S_MX_V1_BOOT("m4c_sag_2s_mx_v1_boot", "M4C SAG 2S MX V1 (boot)"),
    M4C_SAG_4S_EN_V1_BOOT("m4c_sag_4s_en_v1_boot", "M4C SAG 4S EN V1 (boot)"),
    M4C_SAG_4S_MX_V1_BOOT("m4c_sag_4s_mx_v1_boot", "M4C SAG 4S MX V1 (boot)"),
    M4C_SAG_HW6_V1_BOOT("m4c_sag_hw6_v1_boot", "M4C SAG HW6 V1 (boot)"),
    KTM_INDIA_125_390_KM963_BOSCH_EMS("ktm_india_125_390_km963_bosch_ems", "KTM India 125/390 KM963 Bosch EMS"),
    KTM_INDIA_125_390_BOSCH_EMS_UNKNOWN("ktm_india_125_390_bosch_ems_unknown", "KTM India 125/390 Bosch EMS")
}
