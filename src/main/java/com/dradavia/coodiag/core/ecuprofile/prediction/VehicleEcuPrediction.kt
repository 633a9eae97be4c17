package com.dradavia.coodiag.core.ecuprofile.prediction

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId

enum class VehicleEcuPredictionSource {
    NONE,
    EXACT_VIN_CATALOG,
    VIN_CATALOG_PATTERN,
    MANUFACTURER_LOOKUP,
    SELECTED_MOTORCYCLE
}

/**
 * Which ECU the vehicle should carry, judged from the VIN catalogue, the manufacturer lookup or
 * the motorcycle chosen in Settings before the ECU itself has answered. NONE means "no idea".
 */
data class VehicleEcuPrediction(
    val available: Boolean = false,
    val source: VehicleEcuPredictionSource = VehicleEcuPredictionSource.NONE,
    val vin: String = "",
    val vehicleModel: String = "",
    val modelYear: Int? = null,
    val confidence: Int = 0,
    val expectedCatalogEcuTypes: List<String> = emptyList(),
    val expectedFamilyIds: List<EcuFamilyId> = emptyList(),
    val blockedFamilyIds: List<EcuFamilyId> = emptyList(),
    val liveEvidence: List<String> = emptyList(),
    val requiresActiveConfirmation: Boolean = false,
    val hardBlockingApplied: Boolean = false,
    val reasons: List<String> = emptyList(),
    val supportingRecordCount: Int = 0,
    val exactVinCatalogMatch: Boolean = false,
    val diagnosticPaths: List<String> = emptyList()
) {
    fun expects(familyId: EcuFamilyId): Boolean = available && familyId in expectedFamilyIds

    fun summary(): String =
        if (!available) "No ECU prediction"
        else "${vehicleModel.ifBlank { vin }}: ${expectedCatalogEcuTypes.joinToString(" / ")} (${source.name}, $confidence%)"

    companion object {
        val NONE = VehicleEcuPrediction()
    }
}
