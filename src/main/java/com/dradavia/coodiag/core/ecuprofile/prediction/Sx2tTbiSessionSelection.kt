/*
 * Decides whether a session runs the SX 2T TBI mode. manual() covers the Settings choice,
 * fromPrediction covers automatic selection, and NONE leaves the mode off. Automatic selection
 * needs an available prediction that expects M4C. It also needs either an exact VIN catalogue
 * record naming an SX TBI model, or a successful manufacturer lookup for the same VIN naming one.
 * The result copies the VIN, confidence, ECU types and reasons from the prediction.
 */
package com.dradavia.coodiag.core.ecuprofile.prediction

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupStatus
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData

/**
 * Records which path produced the selection; NONE goes with inactive selections.
 */
enum class Sx2tTbiSelectionSource {
    MANUAL_SETTINGS,
    AUTO_EXACT_VIN,
    AUTO_MANUFACTURER_AND_CATALOG,
    NONE
}

/** Whether this session runs the KTM SX 2T TBI special mode (M4C over UDS), and why. */
data class Sx2tTbiSessionSelection(
    val active: Boolean = false,
    val automatic: Boolean = false,
    val source: Sx2tTbiSelectionSource = Sx2tTbiSelectionSource.NONE,
    val vin: String = "",
    val vehicleModel: String = "",
    val modelYear: Int? = null,
    val predictionConfidence: Int = 0,
    val expectedEcuTypes: List<String> = emptyList(),
    val reasons: List<String> = emptyList()
) {
    companion object {
        val NONE = Sx2tTbiSessionSelection()

        /**
         * The manual form has no VIN, year or confidence, and automatic stays false.
         */
        fun manual(): Sx2tTbiSessionSelection = Sx2tTbiSessionSelection(
            active = true,
            source = Sx2tTbiSelectionSource.MANUAL_SETTINGS,
            vehicleModel = "KTM SX 2T TBI",
            expectedEcuTypes = listOf("Vitesco M4C"),
            reasons = listOf("KTM SX 2T TBI selected in Settings")
        )
    }
}

object Sx2tTbiSelectionPolicy {
    /**
     * An SX 2T TBI is chosen automatically only when the prediction expects the M4C family for an
     * SX model: from an exact VIN catalogue record, or from KTM manufacturer data for the same VIN
     * together with the catalogue.
     */
    fun fromPrediction(
        prediction: VehicleEcuPrediction,
        manufacturerData: ManufacturerVehicleData?
    ): Sx2tTbiSessionSelection {
        // Without a prediction expecting M4C nothing else is checked, so manufacturer data alone
        // never activates the mode.
        if (!prediction.available || !prediction.expects(EcuFamilyId.M4C)) return Sx2tTbiSessionSelection.NONE
        val catalogSx = isSx2tTbi(prediction.vehicleModel)
        // Manufacturer data counts only on SUCCESS and for the same VIN, ignoring case.
        val manufacturerSx = manufacturerData != null &&
            manufacturerData.status == ManufacturerLookupStatus.SUCCESS &&
            manufacturerData.vin.equals(prediction.vin, ignoreCase = true) &&
            isSx2tTbi(manufacturerData.modelName)
        // An exact VIN record wins when both hold; a catalogue prefix record naming an SX model is
        // not enough on its own.
        val source = when {
            prediction.exactVinCatalogMatch && catalogSx -> Sx2tTbiSelectionSource.AUTO_EXACT_VIN
            manufacturerSx -> Sx2tTbiSelectionSource.AUTO_MANUFACTURER_AND_CATALOG
            else -> return Sx2tTbiSessionSelection.NONE
        }
        // vehicleModel takes the manufacturer name only when that data qualified; the catalogue
        // year wins over the manufacturer year.
        return Sx2tTbiSessionSelection(
            active = true,
            automatic = true,
            source = source,
            vin = prediction.vin,
            vehicleModel = manufacturerData?.modelName?.takeIf { manufacturerSx } ?: prediction.vehicleModel,
            modelYear = prediction.modelYear ?: manufacturerData?.modelYear,
            predictionConfidence = prediction.confidence,
            expectedEcuTypes = prediction.expectedCatalogEcuTypes,
            reasons = prediction.reasons
        )
    }

    private fun isSx2tTbi(model: String): Boolean {
        val upper = model.uppercase()
        // SX must stand alone as a word: "SXF" fails, but "SX-F" passes because the hyphen is a
        // word boundary; TBI may appear anywhere.
        return Regex("\\bSX\\b").containsMatchIn(upper) && upper.contains("TBI")
    }
}
