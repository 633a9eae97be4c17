/*
 * Scores every known family against the ECU's upper-cased evidence text. M4C is judged by
 * M4cFamilyProfile, the others by substring markers in familyMarkers. Matched families that the
 * prediction expects gain 10 points, capped at 100. A stable descending sort by confidence then
 * ranks the list, and match takes its first matched entry.
 */
package com.dradavia.coodiag.core.ecuprofile

import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cFamilyProfile

/** One family's evaluation; the logger ranks them as profile results. */
typealias EcuProfileMatchCandidate = EcuProfileMatchResult

/**
 * Picks the ECU family from what the ECU reported (Mode 09 name, CALID, raw answers): each family
 * has identity markers, one marker matches it, more raise the confidence, and a family the VIN
 * catalogue expects gains 10 points. No match leaves generic OBD.
 */
object EcuProfileMatcher {
    /**
     * Insertion order matters: the sort is stable, so at equal confidence M4C comes first, then
     * these families in this order. Markers must be upper case, and a short one such as "M3C" also
     * hits inside longer tokens.
     */
    private val familyMarkers = linkedMapOf(
        EcuFamilyId.MAGNETI_MARELLI_MIU4 to listOf("MIU4", "MIUG4", "MIUG3", "MIUG2", "5835M", "CM341002", "32M4G1HW519", "ITV0016082", "MARELLI"),
        EcuFamilyId.VESPA_GTS_125_BOSCH_EMS to listOf("VESPA GTS 125", "PGN04", "PGR04", "PGQ16", "PGU09", "PGT10", "PGS02", "PGS05", "PGS06", "GP05"),
        EcuFamilyId.M3C to listOf("M3C"),
        EcuFamilyId.UAES_MSE6 to listOf("MSE6", "CF2450", "CF450", "F01R00D4MP", "F05H00015L"),
        EcuFamilyId.UAES_MSE8 to listOf("MSE8"),
        EcuFamilyId.CFMOTO_1000_MSE9 to listOf("MSE9"),
        EcuFamilyId.CFMOTO_800NK_ME17_8_10 to listOf("ME17.8.10", "ME17810", "800NK"),
        EcuFamilyId.KEIHIN_690_701_EUR5 to listOf("KEIHIN"),
        EcuFamilyId.BOSCH_ME17_9_21_LC8C to listOf("ME17.9.21", "ME17921", "LC8C")
    )

    fun evaluateCandidates(identification: EcuIdentificationData, prediction: VehicleEcuPrediction): List<EcuProfileMatchCandidate> {
        val evidence = identification.evidenceText()
        // Every family gets an entry, matched or not, so the logger sees all of them.
        val others = familyMarkers.map { (family, markers) ->
            val hits = markers.filter { evidence.contains(it) }
            // One hit scores 70 and each further hit adds 10, capped at 100; three hits score 90.
            val confidence = if (hits.isEmpty()) 0 else minOf(100, 70 + 10 * (hits.size - 1))
            EcuProfileMatchResult(
                familyId = family,
                confidence = confidence,
                matched = hits.isNotEmpty(),
                reasons = if (hits.isEmpty()) listOf("No ${family.displayName} marker") else listOf("${family.displayName} markers: ${hits.joinToString(", ")}")
            )
        }
        // The bonus needs matched, so an expected family without any marker stays at 0 and
        // unmatched.
        return (listOf(M4cFamilyProfile.match(identification)) + others).map { candidate ->
            if (candidate.matched && prediction.expects(candidate.familyId)) {
                candidate.copy(
                    confidence = minOf(100, candidate.confidence + 10),
                    reasons = candidate.reasons + "Expected by ${prediction.source.name}: ${prediction.vehicleModel}"
                )
            } else candidate
        }.sortedByDescending { it.confidence }
    }

    /**
     * The list is sorted, so the first matched entry has the highest confidence. With none, it
     * returns the generic result at confidence 0 with an explanatory reason.
     */
    fun match(identification: EcuIdentificationData, prediction: VehicleEcuPrediction): EcuProfileMatchResult =
        evaluateCandidates(identification, prediction).firstOrNull { it.matched }
            ?: EcuProfileMatchResult(reasons = listOf("No ECU family marker in the identification; generic OBD"))
}
