package com.dradavia.coodiag.core.ecuprofile.profiles.m4c

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId

/**
 * Matches the Vitesco M4C by the markers of M4cDefinitions: an ECU-type marker or a confirmed
 * application (exact or by prefix) confirms it, the other strong markers make it likely. A
 * rejected auto-detection marker, or a CCU/instrument answer, never matches.
 */
object M4cFamilyProfile {
    val usbReadWriteSupported: Boolean = true

    fun match(identification: EcuIdentificationData): EcuProfileMatchResult {
        val definitions = M4cDefinitions.INSTANCE
        val evidence = identification.evidenceText()
        val compact = evidence.replace(" ", "")
        val rejected = definitions.rejectedAutoDetectionMarkers.firstOrNull { compact.contains(it) }
            ?: definitions.ccuNotEngineMarkers.firstOrNull { evidence.contains(it) }
        val ecuType = definitions.confirmedEcuTypeMarkers.firstOrNull { compact.contains(it) }
        val application = definitions.confirmedApplicationMarkers.firstOrNull { compact.contains(it) }
            ?: definitions.confirmedApplicationPrefixes.firstOrNull { prefix -> Regex("\\b$prefix").containsMatchIn(evidence) }
        val strong = definitions.strongMarkers.firstOrNull { compact.contains(it.replace(" ", "")) }
        val (confidence, reason) = when {
            rejected != null && ecuType == null -> 0 to "M4C rejected: $rejected"
            ecuType != null -> 100 to "M4C ECU type marker $ecuType"
            application != null -> 95 to "M4C application marker $application"
            strong != null -> 85 to "M4C strong marker $strong"
            else -> 0 to "No M4C marker"
        }
        return EcuProfileMatchResult(
            familyId = if (confidence > 0) EcuFamilyId.M4C else EcuFamilyId.GENERIC_OBD,
            variantId = if (confidence > 0) M4cVariants.detectOemCapabilityVariant(evidence) ?: EcuVariantId.M4C_KTM_HQV_TBI_SERIES else EcuVariantId.GENERIC,
            confidence = confidence,
            matched = confidence > 0,
            reasons = listOf(reason)
        )
    }
}
