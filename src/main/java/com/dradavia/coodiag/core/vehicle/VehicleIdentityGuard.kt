package com.dradavia.coodiag.core.vehicle

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdVehicleInfo

enum class VehicleIdentityStatus {
    CONSISTENT,
    CONFLICT,
    UNVERIFIED
}

data class VehicleIdentityAssessment(
    val status: VehicleIdentityStatus,
    val reason: String,
    val rawEcuName: String,
    val showRawEcuNameInSummary: Boolean,
    val manufacturerModelName: String = "",
    val manufacturerModelYear: Int? = null
) {
    val isReliable: Boolean
        get() = status == VehicleIdentityStatus.CONSISTENT
}

/**
 * Checks the raw Mode-09 ECU name against the verified ECU profile: a name that names another
 * family than the matched one is unverified, and a conflict when manufacturer data confirms the
 * vehicle.
 */
object VehicleIdentityGuard {
    private val familyTokens = mapOf(
        EcuFamilyId.M3C to listOf("M3C"),
        EcuFamilyId.M4C to listOf("M4C", "VITESCO", "CONTINENTAL"),
        EcuFamilyId.UAES_MSE6 to listOf("MSE6", "UAES"),
        EcuFamilyId.UAES_MSE8 to listOf("MSE8", "UAES"),
        EcuFamilyId.CFMOTO_1000_MSE9 to listOf("MSE9", "UAES"),
        EcuFamilyId.CFMOTO_800NK_ME17_8_10 to listOf("ME17", "BOSCH"),
        EcuFamilyId.MAGNETI_MARELLI_MIU4 to listOf("MIU", "MARELLI", "5835M", "PIAGGIO", "VESPA"),
        EcuFamilyId.KEIHIN_690_701_EUR5 to listOf("KEIHIN"),
        EcuFamilyId.BOSCH_ME17_9_21_LC8C to listOf("ME17", "BOSCH"),
        EcuFamilyId.VESPA_GTS_125_BOSCH_EMS to listOf("BOSCH", "VESPA", "PIAGGIO")
    )

    fun assess(
        vehicle: ObdVehicleInfo?,
        detectedMatch: EcuProfileMatchResult?,
        manufacturerData: ManufacturerVehicleData?
    ): VehicleIdentityAssessment {
        val rawEcuName = vehicle?.ecuName.orEmpty().trim()
        val upper = rawEcuName.uppercase()
        val namesAFamily = familyTokens.values.flatten().any { upper.contains(it) }
        val fits = rawEcuName.isEmpty() || !namesAFamily ||
            (detectedMatch != null && detectedMatch.matched &&
                familyTokens[detectedMatch.familyId].orEmpty().any { upper.contains(it) })
        val status = when {
            fits -> VehicleIdentityStatus.CONSISTENT
            manufacturerData != null -> VehicleIdentityStatus.CONFLICT
            else -> VehicleIdentityStatus.UNVERIFIED
        }
        val reason = when (status) {
            VehicleIdentityStatus.CONSISTENT -> "Mode 09 ECU name agrees with the ECU profile"
            VehicleIdentityStatus.CONFLICT -> "Mode 09 ECU name '$rawEcuName' contradicts manufacturer data ${manufacturerData?.modelName.orEmpty()}"
            VehicleIdentityStatus.UNVERIFIED -> "Mode 09 ECU name '$rawEcuName' is not backed by the ECU profile ${detectedMatch?.familyId?.stableId.orEmpty()}"
        }
        return VehicleIdentityAssessment(
            status = status,
            reason = reason,
            rawEcuName = rawEcuName,
            showRawEcuNameInSummary = status == VehicleIdentityStatus.CONSISTENT && rawEcuName.isNotEmpty(),
            manufacturerModelName = manufacturerData?.modelName.orEmpty(),
            manufacturerModelYear = manufacturerData?.modelYear
        )
    }

    /**
     * A profile that was chosen on a Mode-09 name which the manufacturer data contradicts falls
     * back to generic OBD. Otherwise the same instance comes back.
     */
    fun applyManufacturerProfileVeto(
        detectedMatch: EcuProfileMatchResult,
        vehicle: ObdVehicleInfo?,
        manufacturerData: ManufacturerVehicleData?
    ): EcuProfileMatchResult {
        if (manufacturerData == null || detectedMatch.isGeneric || detectedMatch.manuallySelected) return detectedMatch
        val assessment = assess(vehicle, detectedMatch, manufacturerData)
        if (assessment.status != VehicleIdentityStatus.CONFLICT) return detectedMatch
        return EcuProfileMatchResult(reasons = detectedMatch.reasons + "Manufacturer veto: ${assessment.reason}")
    }
}
