package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Counts of zero or less are shown as an empty value.
@Composable
private fun ColumnScope.VehicleInfoDetails(info: ObdVehicleInfo?) {
    Column(Modifier.fillMaxWidth()) {
        ReportRow(
            stringResource(R.string.label_mode09_support),
            info?.supportedInfoTypes?.joinToString(", ") ?: ""
        )
        ReportRow(
            stringResource(R.string.label_vin_message_count),
            info?.vinMessageCount?.takeIf { it > 0 }?.toString() ?: ""
        )
        ReportRow(
            stringResource(R.string.label_calibration_count),
            info?.calibrationCount?.takeIf { it > 0 }?.toString() ?: ""
        )
        ReportRow(
            stringResource(R.string.label_cvn_count),
            info?.cvnCount?.takeIf { it > 0 }?.toString() ?: ""
        )
        // Each tracking entry is put on its own line. The supported types above are joined on one
        // line with commas.
        ReportRow(
            stringResource(R.string.label_in_use_performance),
            info?.inUsePerformanceTracking?.joinToString("\n") ?: ""
        )
        ReportRow(
            stringResource(R.string.label_performance_compression),
            info?.performanceTrackingCompression ?: ""
        )
    }
}

@Composable
private fun ColumnScope.ManufacturerVehicleContent(
    data: ManufacturerVehicleData,
    english: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        ManufacturerVehicleSection(data, english)
    }
}

@Composable
private fun ColumnScope.DtcSectionContent(
    storedDtcs: List<*>,
    pendingDtcs: List<*>,
    permanentDtcs: List<*>,
    manufacturerDtcs: List<*>,
    dtcRows: List<ReportDtcPresentation>
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(stringResource(R.string.section_dtc))
        // The "no DTCs" row appears only when all four lists are empty. Otherwise dtcRows is drawn
        // as given, with no filtering or sorting here.
        if (storedDtcs.isEmpty() && pendingDtcs.isEmpty() && permanentDtcs.isEmpty() && manufacturerDtcs.isEmpty()) {
            ReportRow(stringResource(R.string.label_status), stringResource(R.string.diagnosis_no_dtcs))
        } else {
            for (row in dtcRows) {
                DtcReportRow(row.status, row.code, row.description)
            }
        }
    }
}

@Composable
private fun ColumnScope.EcuProfileMatchContent(english: Boolean, reasons: List<String>) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(if (english) "ECU PROFILE MATCH" else "ECU PROFIL ERKENNUNG")
        // Reasons are numbered from 1, so the first one is labelled "MATCH REASON 1".
        reasons.forEachIndexed { index, reason ->
            ReportRow((if (english) "MATCH REASON " else "MATCH GRUND ") + (index + 1), reason)
        }
    }
}

@Composable
private fun ColumnScope.SpecialValuesContent(
    groups: List<ReportSpecialGroupPresentation>,
    english: Boolean,
    result: GenericObdDiagnosticResult
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        // The family id and variant name come from the result's ECU profile match. They are not
        // taken from the groups.
        PreparedSpecialValuesSection(
            groups,
            english,
            result.ecuProfileMatch.familyId,
            result.ecuProfileMatch.variantDisplayName
        )
    }
}

@Composable
private fun ColumnScope.Mode09RawResponsesContent(info: ObdVehicleInfo?) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        // Without vehicle info the section is still drawn, with an empty list.
        Mode09RawResponsesSection(info?.rawResponses ?: emptyList())
    }
}

@Composable
private fun ColumnScope.MonitorStatusContent(result: GenericObdDiagnosticResult) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        MonitorStatusSection(result.monitorStatus)
    }
}

// Uses the name in the chosen language and falls back to the other one when it is blank.
@Composable
private fun ColumnScope.FreezeFrameContent(data: ObdFreezeFrameData?, english: Boolean) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(stringResource(R.string.section_freeze_frame))
        // A null frame, one marked unavailable, or one with no values all fall through to the
        // single status row.
        if (data != null && data.available && data.values.isNotEmpty()) {
            for (value in data.values) {
                val name = if (english) {
                    value.nameEn.ifBlank { value.nameDe }
                } else {
                    value.nameDe.ifBlank { value.nameEn }
                }
                // The trim drops the trailing space when the unit is empty, so a value of 850 with
                // no unit shows "850" rather than "850 ".
                ReportRow(name, "${value.value} ${value.unit}".trim())
            }
        } else {
            ReportRow(stringResource(R.string.label_status), stringResource(R.string.report_no_freeze_frame))
        }
    }
}

@Composable
private fun ColumnScope.RawLogContent(
    result: GenericObdDiagnosticResult,
    showFullRawLog: MutableState<Boolean>,
    english: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(stringResource(R.string.section_raw_log))
        // Keyed on the state object, so the same lambda is kept across recompositions and rebuilt
        // only when a different MutableState is passed in.
        val onToggle = remember(showFullRawLog) {
            { expanded: Boolean -> showFullRawLog.value = expanded }
        }
        TechnicalLogPreview(result.rawLog, showFullRawLog.value, onToggle, english, true)
    }
}

@Composable
private fun ColumnScope.SessionLogContent(
    lines: List<String>,
    showFullSessionLog: MutableState<Boolean>,
    english: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        SectionTitle(stringResource(R.string.section_session_log))
        if (lines.isEmpty()) {
            ReportRow(stringResource(R.string.label_status), stringResource(R.string.report_no_session_log))
        } else {
            // Keyed on the state object, so the same lambda is kept across recompositions and
            // rebuilt only when a different MutableState is passed in.
            val onToggle = remember(showFullSessionLog) {
                { expanded: Boolean -> showFullSessionLog.value = expanded }
            }
            // The log preview is only built when there are lines. An empty log shows a status row
            // instead.
            TechnicalLogPreview(lines, showFullSessionLog.value, onToggle, english, true)
        }
    }
}

// Ignored without a result, while a diagnosis runs, or while another report action is busy.
private fun prepareReportClick(
    result: GenericObdDiagnosticResult?,
    context: Context,
    scope: CoroutineScope,
    busyMessage: MutableState<String?>
) {
    if (result == null) return
    if (ObdRuntimeSession.diagnosisRunning) return
    if (busyMessage.value != null) return
    // The busy message doubles as a lock. Setting it before launching means a second tap returns
    // at the check above until the coroutine clears it.
    busyMessage.value = context.getString(R.string.report_prepare_running)
    scope.launch {
        busyMessage.value = null
    }
}

// Ignored without a result, while a diagnosis runs, or while another report action is busy.
private fun saveReportClick(
    result: GenericObdDiagnosticResult?,
    context: Context,
    scope: CoroutineScope,
    busyMessage: MutableState<String?>
) {
    if (result == null) return
    if (ObdRuntimeSession.diagnosisRunning) return
    if (busyMessage.value != null) return
    // The busy message doubles as a lock. Setting it before launching means a second tap returns
    // at the check above until the coroutine clears it.
    busyMessage.value = context.getString(R.string.report_save_running)
    scope.launch {
        busyMessage.value = null
    }
}
