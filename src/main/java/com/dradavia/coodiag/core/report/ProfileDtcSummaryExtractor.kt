package com.dradavia.coodiag.core.report

import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import java.util.Locale

/**
 * One fault code that an ECU profile reader reported beside the generic OBD lists.
 */
data class ProfileDtcSummary(
    val status: String,
    val code: String,
    val description: String
)

object ProfileDtcSummaryExtractor {
    // P/C/B/U codes with 4 hex digits, optionally followed by a 2-digit UDS failure type.
    private val dtcCodePattern = Regex("\\b([PCBU][0-9A-F]{4}(?:[0-9A-F]{2})?)\\b")
    private val inactiveMarkers = listOf("NO ACTIVE", "NOT ACTIVE", "INACTIVE", "NO DTC", "KEIN")

    /**
     * Codes found in the reportable values of DTC groups (or keys), skipping codes that the
     * generic OBD lists already name. The status is the group's display name, the description
     * the value's line (code, failure type and status byte), else the value's name.
     */
    fun activeProfileDtcs(
        specialValues: List<EcuSpecialValue>,
        identifiableDtcs: Set<String>
    ): List<ProfileDtcSummary> {
        val known = identifiableDtcs.map { it.uppercase(Locale.ROOT) }.toSet()
        val found = linkedMapOf<String, ProfileDtcSummary>()
        specialValues
            .filter { it.report }
            .filter { it.group.contains("DTC", ignoreCase = true) || it.key.contains("dtc", ignoreCase = true) }
            .forEach { value ->
                val text = value.displayValue.trim()
                val upper = text.uppercase(Locale.ROOT)
                if (inactiveMarkers.any { upper.startsWith(it) }) return@forEach
                dtcCodePattern.findAll(upper).forEach { match ->
                    val code = match.groupValues[1]
                    if (code in known || code.take(5) in known || code in found) return@forEach
                    val description = text.substringBefore('\n').takeIf { it.length > code.length }
                        ?: value.nameEn.ifBlank { value.nameDe }
                    found[code] = ProfileDtcSummary(
                        status = displaySpecialGroupName(value.group.ifBlank { "DTC" }).uppercase(Locale.ROOT),
                        code = code,
                        description = description
                    )
                }
            }
        return found.values.toList()
    }
}
