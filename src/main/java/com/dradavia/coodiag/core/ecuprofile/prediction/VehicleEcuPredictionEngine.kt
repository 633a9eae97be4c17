package com.dradavia.coodiag.core.ecuprofile.prediction

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupStatus
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData

object VehicleEcuPredictionEngine {
    /**
     * Looks the VIN up in the catalogue: an exact record is strong evidence, a prefix record a
     * hint. Manufacturer data for the same VIN names the model. The ECU itself must still
     * confirm the family (requiresActiveConfirmation).
     */
    fun predict(
        context: Context,
        identification: EcuIdentificationData,
        manufacturerResult: ManufacturerVehicleData?
    ): VehicleEcuPrediction {
        val vin = identification.vin.trim().uppercase()
        val record = VinCatalog.find(context, vin) ?: return VehicleEcuPrediction.NONE
        if (record.familyIds.isEmpty()) return VehicleEcuPrediction.NONE
        val manufacturer = manufacturerResult?.takeIf {
            it.status == ManufacturerLookupStatus.SUCCESS && it.vin.equals(vin, ignoreCase = true)
        }
        val source = when {
            record.exact -> VehicleEcuPredictionSource.EXACT_VIN_CATALOG
            manufacturer != null -> VehicleEcuPredictionSource.MANUFACTURER_LOOKUP
            else -> VehicleEcuPredictionSource.VIN_CATALOG_PATTERN
        }
        return VehicleEcuPrediction(
            available = true,
            source = source,
            vin = vin,
            vehicleModel = manufacturer?.modelName?.ifBlank { null } ?: record.vehicleModel,
            modelYear = record.modelYear ?: manufacturer?.modelYear,
            confidence = if (record.exact) 95 else if (manufacturer != null) 75 else 60,
            expectedCatalogEcuTypes = record.engineEcuTypes,
            expectedFamilyIds = record.familyIds,
            liveEvidence = identification.ecuNames + identification.calibrationIds,
            requiresActiveConfirmation = true,
            reasons = listOf("VIN catalogue ${if (record.exact) "record" else "prefix"} ${record.vinPattern}: ${record.vehicleModel}"),
            supportingRecordCount = 1,
            exactVinCatalogMatch = record.exact,
            diagnosticPaths = record.familyIds.map { it.stableId }
        )
    }
}

object VehicleEcuPredictionGuard {
    /**
     * A family the prediction blocks outright falls back to generic OBD; any other match comes back
     * as the same instance.
     */
    fun applyToSelected(detectedMatch: EcuProfileMatchResult, prediction: VehicleEcuPrediction): EcuProfileMatchResult {
        if (!prediction.available || !prediction.hardBlockingApplied) return detectedMatch
        if (detectedMatch.familyId !in prediction.blockedFamilyIds) return detectedMatch
        return EcuProfileMatchResult(
            reasons = detectedMatch.reasons + "Prediction (${prediction.source.name}) blocks ${detectedMatch.familyId.stableId} for ${prediction.vehicleModel}"
        )
    }
}
