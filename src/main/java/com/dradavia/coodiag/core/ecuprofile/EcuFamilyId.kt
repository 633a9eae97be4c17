package com.dradavia.coodiag.core.ecuprofile

/** ECU families the app can tell apart; stableId is the value written to logs and reports. */
enum class EcuFamilyId(val stableId: String, val displayName: String) {
    GENERIC_OBD("generic_obd", "Generic OBD"),
    M3C("m3c", "Bosch M3C"),
    M4C("m4c", "Vitesco M4C"),
    UAES_MSE6("uaes_mse6", "UAES MSE6"),
    UAES_MSE8("uaes_mse8", "UAES MSE8"),
    CFMOTO_1000_MSE9("cfmoto_1000_mse9", "CFMOTO 1000 MSE9"),
    CFMOTO_800NK_ME17_8_10("cfmoto_800nk_me17_8_10", "CFMOTO 800NK ME17.8.10"),
    MAGNETI_MARELLI_MIU4("magneti_marelli_miu4", "Magneti Marelli MIU4"),
    KEIHIN_690_701_EUR5("keihin_690_701_eur5", "Keihin 690/701 EUR5"),
    BOSCH_ME17_9_21_LC8C("bosch_me17_9_21_lc8c", "Bosch ME17.9.21 LC8c"),
    VESPA_GTS_125_BOSCH_EMS("vespa_gts_125_bosch_ems", "VESPA GTS 125 Bosch EMS")
}
