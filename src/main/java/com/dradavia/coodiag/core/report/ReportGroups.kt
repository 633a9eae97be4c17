package com.dradavia.coodiag.core.report

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cReportMapper
import java.util.Locale

// Special value groups are listed identification first, then session, Mode 09, DTC and freeze
// frame data; any other group follows in the order it first appears.
private val specialGroupRanking = listOf("IDENTIFICATION", "PROFILE", "SESSION", "MODE 09", "DTC", "FREEZE")

fun specialGroupOrder(group: String): Int {
    val name = displaySpecialGroupName(group).uppercase(Locale.ROOT)
    val index = specialGroupRanking.indexOfFirst { name.contains(it) }
    return if (index < 0) specialGroupRanking.size else index
}

// Title of the ECU special value section: the matched family and variant, unless generic.
fun ecuSpecialReportTitle(familyId: EcuFamilyId?, variantName: String?, english: Boolean): String {
    val base = if (english) "ECU SPECIAL VALUES" else "ECU-SONDERWERTE"
    val family = familyId?.takeIf { it != EcuFamilyId.GENERIC_OBD }?.displayName.orEmpty()
    val detail = listOf(family, variantName.orEmpty())
        .filter { it.isNotBlank() }
        .distinct()
        .joinToString(" / ")
    return if (detail.isBlank()) base else "$base - $detail"
}

// True when the diagnosis logged the permanent DTC request (0A) as unsupported or unanswered.
fun hasUnsupportedPermanentDtcResponse(rawLog: List<String>): Boolean {
    return rawLog.any { line ->
        line.trim().startsWith("Permanent DTC decoded", ignoreCase = true) &&
            (line.contains("not supported", ignoreCase = true) || line.contains("nicht unterstützt", ignoreCase = true))
    }
}

/**
 * Exact spellings are checked before each family's prefix branch. Moving a startsWith branch above
 * them would leave those variants uncanonicalised. Groups that match no family go to
 * M3cReportMapper.
 */
fun displaySpecialGroupName(group: String): String {
    return when {
        group.equals("MIU4UDSDTC", ignoreCase = true) ||
            group.equals("MIU4 UDS DTC", ignoreCase = true) -> "MIU4 UDS DTC"
        group.equals("MIU4 UDS Session", ignoreCase = true) -> "MIU4 UDS Session"
        group.equals("MIU4 UDS Identification", ignoreCase = true) -> "MIU4 UDS Identification"
        group.equals("MIU4 TPS / Setup Readiness", ignoreCase = true) -> "MIU4 TPS / Setup Readiness"
        group.equals("MIU4 Mode 09", ignoreCase = true) -> "MIU4 Mode 09"
        group.startsWith("MIU4", ignoreCase = true) -> group.trim()
        group.equals("MSE6UDSDTC", ignoreCase = true) ||
            group.equals("MSE6 UDS DTC", ignoreCase = true) ||
            group.equals("MSE6 - UDS DTC", ignoreCase = true) -> "MSE6 - UDS DTC"
        group.equals("MSE6Profile", ignoreCase = true) -> "MSE6 Profile"
        group.equals("MSE6UDS Session", ignoreCase = true) -> "MSE6 UDS Session"
        group.equals("MSE6UDS Identification", ignoreCase = true) -> "MSE6 UDS Identification"
        // The replacements are case-sensitive. "MSE6UDSFreeze" becomes "MSE6 UDS Freeze", but a
        // lowercase "mse6uds..." is only trimmed.
        group.startsWith("MSE6", ignoreCase = true) ->
            group
                .replace("MSE6UDS", "MSE6 UDS ")
                .replace("MSE6Profile", "MSE6 Profile")
                .trim()
        group.equals("ME17 LC8c UDS DTC", ignoreCase = true) -> "ME17 LC8c UDS DTC"
        group.equals("ME17 LC8c UDS Session", ignoreCase = true) -> "ME17 LC8c UDS Session"
        group.equals("ME17 LC8c UDS Identification", ignoreCase = true) -> "ME17 LC8c UDS Identification"
        group.equals("ME17 LC8c Mode 09", ignoreCase = true) -> "ME17 LC8c Mode 09"
        group.equals("ME17 LC8c Safety", ignoreCase = true) -> "ME17 LC8c Safety"
        group.startsWith("ME17", ignoreCase = true) -> group.trim()
        else -> M3cReportMapper.displayGroupName(group)
    }
}
