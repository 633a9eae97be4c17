package com.dradavia.coodiag.core.report

import com.dradavia.coodiag.core.session.DiagnosticSessionStore

/**
 * Collects what the session holds for the PDF: the report diagnosis (quick and full merged), the
 * first live data snapshot, the session log, manufacturer data and the ECU prediction.
 */
object ReportDataBuilder {
    fun build(): DiagnosticReportData = DiagnosticReportData(
        diagnosis = DiagnosticSessionStore.reportDiagnosisResult(),
        firstSnapshot = DiagnosticSessionStore.firstLiveDataSnapshot,
        sessionLog = DiagnosticSessionStore.eventLog,
        manufacturerVehicleData = DiagnosticSessionStore.manufacturerLookupResult,
        ecuProfilePrediction = DiagnosticSessionStore.ecuProfilePrediction
    )
}
