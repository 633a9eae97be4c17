package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.settings.SettingsData

/**
 * Passes the application context so the presentation keeps no Activity reference. From settings,
 * only the motorcycle display name is used. The remaining states are passed through unchanged.
 */
private fun buildScreenPresentation(
    context: Context,
    quickDiagnosisState: GenericObdDiagnosticResult?,
    fullDiagnosisState: GenericObdDiagnosticResult?,
    manufacturerLookupState: ManufacturerVehicleData?,
    ecuPredictionState: VehicleEcuPrediction?,
    eventLogSnapshot: List<String>,
    settings: SettingsData,
    isEnglish: Boolean
) = buildReportScreenPresentation(
    context = context.applicationContext,
    quickDiagnosisState = quickDiagnosisState,
    fullDiagnosisState = fullDiagnosisState,
    manufacturerLookupState = manufacturerLookupState,
    ecuPredictionState = ecuPredictionState,
    eventLogSnapshot = eventLogSnapshot,
    motorcycleDisplayName = settings.motorcycleDisplayName(),
    isEnglish = isEnglish
)
