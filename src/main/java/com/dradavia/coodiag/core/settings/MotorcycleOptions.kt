package com.dradavia.coodiag.core.settings

import java.util.Locale

/**
 * The motorcycles that Settings offers. Diagnosis compares the selected name exactly, so stored
 * values are normalized to one of these names.
 */
object MotorcycleOptions {
    const val VESPA_AUTOMATIC = "VESPA (AUTOMATIC)"
    const val KTM_HQV_GASGAS_TBI_SERIES_M4C = "KTM/HQV/GASGAS TBI SERIES (M4C)"
    const val KTM_SX_2T_TBI = "KTM SX 2T TBI"

    val options: List<String> = listOf(VESPA_AUTOMATIC, KTM_HQV_GASGAS_TBI_SERIES_M4C, KTM_SX_2T_TBI)

    /**
     * Case and spacing are ignored; an unknown or blank value falls back to the default motorcycle.
     */
    fun normalize(value: String): String {
        val key = value.trim().replace(Regex("\\s+"), " ").uppercase(Locale.ROOT)
        return options.firstOrNull { it == key } ?: VESPA_AUTOMATIC
    }
}
