/*
 * Bundles the inputs for a diagnostic report: an optional diagnosis, a first live-data snapshot, a
 * session log, optional manufacturer data and an ECU profile prediction.
 */
package com.dradavia.coodiag.core.report

import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.livedata.LiveDataValue
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData

/**
 * Only the last two fields have defaults, so callers must pass the diagnosis (possibly null),
 * snapshot and log; the prediction defaults to NONE rather than null.
 */
data class DiagnosticReportData(
    val diagnosis: GenericObdDiagnosticResult?,
    val firstSnapshot: List<LiveDataValue>,
    val sessionLog: List<String>,
    val manufacturerVehicleData: ManufacturerVehicleData? = null,
    val ecuProfilePrediction: VehicleEcuPrediction = VehicleEcuPrediction.NONE
)
