@file:JvmName("ReportScreenKt")

package com.dradavia.coodiag.ui.screens.report

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.dtc.DtcResolver
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cReportMapper
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerVehicleData
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.report.PdfReportGenerator
import com.dradavia.coodiag.core.report.ProfileDtcSummary
import com.dradavia.coodiag.core.report.ProfileDtcSummaryExtractor
import com.dradavia.coodiag.core.report.ReportDataBuilder
import com.dradavia.coodiag.core.report.ReportFileManager
import com.dradavia.coodiag.core.report.ReportValueFormatter
import com.dradavia.coodiag.core.report.ReportValueFormatter.findSpecialValue
import com.dradavia.coodiag.core.report.ReportValueFormatter.firstNonBlankSpecialValue
import com.dradavia.coodiag.core.report.ReportValueFormatter.isUsefulSummaryValue
import com.dradavia.coodiag.core.report.displaySpecialGroupName
import com.dradavia.coodiag.core.report.ecuSpecialReportTitle
import com.dradavia.coodiag.core.report.specialGroupOrder
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsData
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.vehicle.DecodedVinInfo
import com.dradavia.coodiag.core.vehicle.VehicleDisplayNameResolver
import com.dradavia.coodiag.core.vehicle.VehicleIdentityAssessment
import com.dradavia.coodiag.core.vehicle.VehicleIdentityGuard
import com.dradavia.coodiag.core.vehicle.VehicleIdentityStatus
import com.dradavia.coodiag.core.vehicle.VinDecoder
import com.dradavia.coodiag.ui.theme.ErrorRed
import com.dradavia.coodiag.ui.theme.LineGrey
import com.dradavia.coodiag.ui.theme.ModalScrim
import com.dradavia.coodiag.ui.theme.SuccessGreen
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Read by ComposableSingletons$ReportScreenKt.java as ReportScreenKt.AppFont.
@JvmField
val AppFont = FontFamily.Default

@Composable
fun ReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings are loaded once per context. Changes saved elsewhere are not picked up while this
    // screen keeps the same context.
    val settings = remember(context) { SettingsStore.load(context) }
    var exportInProgress by remember { mutableStateOf<String?>(null) }
    // Only the first locale is checked. Any language other than "en" gets the German literals
    // used in this screen.
    val isEnglish = context.resources.configuration.locales[0].language == "en"
    val quickDiagnosisState = DiagnosticSessionStore.firstDiagnosisResult
    val fullDiagnosisState = DiagnosticSessionStore.firstFullDiagnosisResult
    val manufacturerLookupState = DiagnosticSessionStore.manufacturerLookupResult
    val ecuPredictionState = DiagnosticSessionStore.ecuProfilePrediction
    // The snapshot is taken again only when one of the four session results changes. Events
    // appended to DiagnosticSessionStore.eventLog without such a change are not shown until the
    // next result arrives.
    val eventLogSnapshot = remember(
        quickDiagnosisState,
        fullDiagnosisState,
        manufacturerLookupState,
        ecuPredictionState
    ) {
        DiagnosticSessionStore.eventLog
    }
    // These are the produceState keys. A change to any of them cancels a build still in progress
    // and starts a new one. The previously built presentation stays visible until the new build
    // assigns its value.
    val presentationInputs = arrayOf<Any?>(
        quickDiagnosisState,
        fullDiagnosisState,
        manufacturerLookupState,
        ecuPredictionState,
        eventLogSnapshot,
        settings.myMotorcycle,
        isEnglish
    )
    // The presentation model is built on a background dispatcher; it stays null until ready
    val presentation by produceState<ReportScreenPresentation?>(null, *presentationInputs) {
        // The build runs on Dispatchers.Default. The assignment to value happens back on the
        // producer's own coroutine.
        value = withContext(Dispatchers.Default) {
            buildScreenPresentation(
                context = context,
                quickDiagnosisState = quickDiagnosisState,
                fullDiagnosisState = fullDiagnosisState,
                manufacturerLookupState = manufacturerLookupState,
                ecuPredictionState = ecuPredictionState,
                eventLogSnapshot = eventLogSnapshot,
                settings = settings,
                isEnglish = isEnglish
            )
        }
    }
    val diagnosis = presentation?.diagnosis
    val visibleSessionEventLog = presentation?.events.orEmpty()
    val resultDecodedVin = presentation?.decodedVin
    val manufacturerVehicleData = presentation?.manufacturerVehicleData
    // These fallbacks cover the time before the first build finishes, while presentation is still
    // null.
    val ecuProfilePrediction = presentation?.ecuProfilePrediction ?: VehicleEcuPrediction.NONE
    // With no inputs, the identity check is assessed from nulls, and the identity panel branches
    // on that result.
    val identityAssessment = presentation?.identityAssessment
        ?: VehicleIdentityGuard.assess(null, null, null)
    val profileDtcSummaries = presentation?.profileDtcSummaries.orEmpty()
    val reportDtcRows = presentation?.dtcRows.orEmpty()
    val specialGroups = presentation?.specialGroups.orEmpty()
    val summaryValues = presentation?.summaryValues.orEmpty()
    // The saved motorcycle name is shown until the built presentation supplies its own.
    val displayedMotorcycle = presentation?.displayedMotorcycle ?: settings.motorcycleDisplayName()
    val displayedEcuName = presentation?.displayedEcuName.orEmpty()
    val identityNote = presentation?.identityNote.orEmpty()
    val vehicleInfo = diagnosis?.vehicleInfo
    // The VIN is "" while the presentation is not built or has no diagnosis.
    val vin = vehicleInfo?.vin ?: ""
    val storedDtcs = diagnosis?.storedDtcs.orEmpty()
    val pendingDtcs = diagnosis?.pendingDtcs.orEmpty()
    val permanentDtcs = diagnosis?.permanentDtcs.orEmpty()
    val freezeFrame = diagnosis?.freezeFrame
    val specialValues = diagnosis?.ecuSpecialValues.orEmpty()
    // The toggles are keyed on vin, so they collapse again when the VIN changes. That includes the
    // first change from "" to the real VIN once the presentation arrives.
    var showRawLog by rememberSaveable(vin) { mutableStateOf(false) }
    var showSessionLog by rememberSaveable(vin) { mutableStateOf(false) }
    // This logs once for each new presentation instance, so every rebuild writes another entry.
    // Nothing is logged while there is no diagnosis.
    LaunchedEffect(presentation) {
        // This local copy is needed because a delegated state property cannot be smart-cast. The
        // null checks below then apply to one fixed instance.
        val presentation = presentation
        if (presentation != null) {
            val diagnosis = presentation.diagnosis
            if (diagnosis != null) {
                DiagnosticRawLogger.logAppEvent(
                    event = "REPORT_PRESENTATION_READY",
                    message = "Report presentation model prepared off the main thread",
                    details = buildString {
                        append("vin=").append(diagnosis.vehicleInfo.vin)
                        append(";profile_family=").append(diagnosis.ecuProfileMatch.familyId.stableId)
                        append(";profile_matched=").append(diagnosis.ecuProfileMatch.matched)
                        append(";raw_log_lines=").append(diagnosis.rawLog.size)
                        append(";special_value_count=").append(diagnosis.ecuSpecialValues.size)
                        append(";session_log_lines=").append(presentation.events.size)
                        append(";manufacturer_data=").append(presentation.manufacturerVehicleData != null)
                        append(";ecu_prediction_available=")
                            .append(presentation.ecuProfilePrediction.available)
                        append(";ecu_prediction_source=")
                            .append(presentation.ecuProfilePrediction.source.name)
                        append(";ui_container=LazyColumn;ui_raw_log_preview_limit=40")
                    }
                )
            }
        }
    }

    // Share or save runs in the screen scope; the overlay blocks the UI while it is busy
    fun export(share: Boolean) {
        // Without a diagnosis, export is a no-op. Otherwise the diagnosis captured at tap time is
        // the one exported.
        val result = diagnosis ?: return
        scope.launch {
            // A non-null message marks an export as running. It shows the overlay and disables
            // ShareSaveRow until the callback clears it with null.
            exportReport(context, result, share) { exportInProgress = it }
        }
    }

    // The blue bars are drawn first and the Column is laid over them. The spacers keep the content
    // clear of both bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(VespaBlue)
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(VespaBlue)
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
        ) {
            // 78dp clears the 48dp top bar and leaves a 30dp gap above the title.
            Spacer(Modifier.height(78.dp))
            Text(
                text = stringResource(R.string.report_title),
                color = TextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = AppFont
            )
            Spacer(Modifier.height(28.dp))
            // weight(1f) gives the list whatever height is left, so the action rows below always
            // stay visible.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(24.dp)
            ) {
                // Without a diagnosis the list says why: the report is still being prepared, or
                // there is nothing to report yet.
                if (diagnosis == null) {
                    item(key = "report-empty") {
                        if (presentation == null && (quickDiagnosisState != null || fullDiagnosisState != null)) {
                            ReportPreparingContent()
                        } else {
                            ReportEmptyContent()
                        }
                    }
                    return@LazyColumn
                }
                // One modifier instance is shared by every panel, so all panels span the full
                // width.
                val panelModifier = Modifier.fillMaxWidth()

                item {
                    VehicleIdentitySummaryCard(
                        session = SessionHeaderUiModel(
                            vinDigits = vin,
                            motorcycleName = displayedMotorcycle,
                            dateTimeText = formatShortDate(reportTimestamp()),
                            ecuName = displayedEcuName
                        ),
                        ecuLabel = stringResource(R.string.report_no_ecu),
                        vinDecodeStatus = resultDecodedVin,
                        manufacturerData = manufacturerVehicleData,
                        modifier = panelModifier
                    )
                }

                item {
                    // The summary values are shown only for a reliable identity. Otherwise the
                    // panel asks the user to check the vehicle identity.
                    if (identityAssessment.isReliable) {
                        ReportInfoPanel(
                            title = stringResource(R.string.summary_identity),
                            lines = summaryValues,
                            modifier = panelModifier
                        )
                    } else {
                        IdentityNeedsCheckPanel(
                            assessment = identityAssessment,
                            modifier = panelModifier,
                            isEnglish = isEnglish
                        )
                    }
                }

                item {
                    SectionPanel(
                        title = if (isEnglish) {
                            "Short description of detected DTCs"
                        } else {
                            "Kurzbeschreibung der erkannten DTC"
                        },
                        modifier = panelModifier
                    ) {
                        DtcSummaryPanel(
                            summaries = profileDtcSummaries,
                            rows = reportDtcRows,
                            isEnglish = isEnglish
                        )
                    }
                }

                item {
                    DtcReportSectionsPanel(
                        storedDtcs = storedDtcs,
                        pendingDtcs = pendingDtcs,
                        permanentDtcs = permanentDtcs,
                        reportRows = reportDtcRows,
                        freezeFrame = freezeFrame,
                        modifier = panelModifier,
                        isEnglish = isEnglish
                    )
                }

                item {
                    SectionPanel(
                        title = "ECU prediction",
                        modifier = panelModifier
                    ) {
                        EcuProfilePredictionPanel(
                            prediction = ecuProfilePrediction,
                            isEnglish = isEnglish
                        )
                    }
                }

                item {
                    SectionPanel(
                        title = if (isEnglish) "ECU identification" else "ECU-Identifikation",
                        modifier = panelModifier
                    ) {
                        ReportInfoLines(
                            lines = listOf(
                                (if (isEnglish) "ECU" else "ECU") to displayedEcuName,
                                (if (isEnglish) "Identity note" else "Identitätshinweis") to identityNote
                            )
                        )
                    }
                }

                // The whole section, title included, is left out when the ECU reports no special
                // values.
                if (specialValues.isNotEmpty()) {
                    item {
                        SectionPanel(
                            title = stringResource(R.string.report_ecu_special_values),
                            modifier = panelModifier
                        ) {
                            EcuSpecialValuesPanel(
                                values = specialValues,
                                groups = specialGroups,
                                isEnglish = isEnglish
                            )
                        }
                    }
                }

                item {
                    SectionPanel(
                        title = stringResource(R.string.report_notes),
                        modifier = panelModifier
                    ) {
                        Text(
                            text = stringResource(R.string.report_notes_empty),
                            color = TextBlack,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                item {
                    SectionPanel(
                        title = stringResource(R.string.report_photos),
                        modifier = panelModifier
                    ) {
                        ReportInfoLines(
                            lines = listOf(
                                stringResource(R.string.photo) to stringResource(R.string.report_photos_empty)
                            )
                        )
                    }
                }

                item {
                    SectionPanel(
                        title = stringResource(R.string.report_raw_log),
                        modifier = panelModifier
                    ) {
                        // The toggle button appears only when there are raw log lines. The preview
                        // is still composed with an empty list and shows the lines while showRawLog
                        // is set.
                        if (diagnosis != null && diagnosis.rawLog.isNotEmpty()) {
                            TextActionButton(
                                text = if (showRawLog) {
                                    stringResource(R.string.report_hide_raw_log)
                                } else {
                                    stringResource(R.string.report_show_raw_log)
                                },
                                onClick = { showRawLog = !showRawLog },
                                color = VespaBlue,
                                modifier = Modifier.padding(top = 2.dp)
                            )
                        }
                        TechnicalLogPreview(
                            lines = diagnosis?.rawLog.orEmpty(),
                            expanded = showRawLog,
                            onToggle = { showRawLog = it },
                            english = isEnglish,
                            showToggle = false
                        )
                    }
                }

                item {
                    SectionPanel(
                        title = stringResource(R.string.report_session_log),
                        modifier = panelModifier
                    ) {
                        SessionEventLogPanel(
                            events = visibleSessionEventLog,
                            expanded = showSessionLog,
                            onToggle = { showSessionLog = !showSessionLog }
                        )
                    }
                }
            }
            DividerLine()
            ShareSaveRow(
                enabled = diagnosis != null && !ObdRuntimeSession.diagnosisRunning && exportInProgress == null,
                onShare = { export(share = true) },
                onSave = { export(share = false) }
            )
            DividerLine()
            TextActionButton(
                text = stringResource(R.string.back),
                color = TextBlack,
                onClick = { onBack() }
            )
            DividerLine()
            // 72dp keeps the last button above the 48dp bottom bar with a 24dp margin.
            Spacer(Modifier.height(72.dp))
        }

        // This is drawn last inside the Box, so it sits above the list and the buttons while an
        // export runs.
        exportInProgress?.let { BlockingWorkOverlay(message = it) }
    }
}

@Composable
private fun M3cSpecialValuesSection(
    values: List<EcuSpecialValue>,
    english: Boolean,
    isOem: Boolean,
    ecuFamilyId: EcuFamilyId?,
    reportTitle: String?,
) {
    SectionTitle(
        title = ecuSpecialReportTitle(ecuFamilyId, reportTitle, english),
    )
    // Reportable values, grouped by their group name (blank groups fall under "M3C"),
    // ordered by the group's configured position.
    val grouped = remember(values, isOem) {
        // Only values flagged for the report are kept. Technical definition groups are shown only
        // when isOem is true.
        values
            .filter { it.report }
            .filter { isOem || !M3cReportMapper.isTechnicalDefinitionGroup(it.group) }
            .groupBy { value ->
                if (value.group.isBlank()) "M3C" else value.group
            }
            .toList()
            .sortedWith(compareBy { specialGroupOrder(it.first) })
    }

    grouped.forEach { (group, rows) ->
        Text(
            text = ReportValueFormatter.cleanLabel(displaySpecialGroupName(group)).uppercase(),
            color = VespaBlue,
            fontSize = 13.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        rows.forEach { value ->
            val title = if (english) {
                // Falls back to the other language's name, then to the raw key, so a row gets a
                // title whenever any of the three is non-blank.
                value.nameEn.ifBlank { value.nameDe.ifBlank { value.key } }
            } else {
                value.nameDe.ifBlank { value.nameEn.ifBlank { value.key } }
            }
            ReportRow(title, ReportValueFormatter.specialValueDetail(value, english))
        }
    }
}

@Composable
private fun ManufacturerVehicleSection(
    data: ManufacturerVehicleData,
    english: Boolean,
) {
    // Locale.US keeps the uppercased provider the same on every device locale. A blank or
    // whitespace-only provider shows as "OEM".
    val providerTitle = data.provider.trim().uppercase(Locale.US).ifBlank { "OEM" }
    SectionTitle(if (english) "$providerTitle MANUFACTURER VEHICLE DATA" else "$providerTitle HERSTELLER-FAHRZEUGDATEN")
    ReportRow(if (english) "SOURCE" else "QUELLE", data.provider)
    ReportRow("VIN", data.vin)
    ReportRow(
        label = if (english) "VEHICLE" else "FAHRZEUG",
        value = VehicleDisplayNameResolver.manufacturerVehicleName(data),
    )
    ReportRow(
        label = if (english) "MODEL YEAR" else "MODELLJAHR",
        value = data.modelYear?.toString().orEmpty(),
    )
    ReportRow(
        label = if (english) "OPEN RECALL / SAFETY WARNING" else "OFFENER RÜCKRUF / SICHERHEITSWARNUNG",
        value = when (data.recallActive) {
            true -> if (english) "YES" else "JA"
            false -> if (english) "NO" else "NEIN"
            null -> ""
        },
    )
    ReportRow(
        label = if (english) "MANUFACTURER MESSAGE" else "HERSTELLERMELDUNG",
        value = data.messages.joinToString("\n"),
    )
    ReportRow(if (english) "LOOKUP TIME" else "ABFRAGEZEIT", formatManufacturerLookupTime(data.completedAtEpochMs))

    // The service header appears only when there is at least one service entry.
    if (data.services.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text(
            text = if (english) "SERVICE HISTORY" else "SERVICEHISTORIE",
            color = TextGrey,
            fontSize = 12.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
        )
        // Blank service fields are dropped so no empty lines appear. Rows are numbered from 1, so
        // the first entry is "SERVICE 1".
        data.services.forEachIndexed { index, service ->
            val details = listOf(service.date, service.action, service.mileage, service.dealer)
                .filter { it.isNotBlank() }
                .joinToString("\n")
            ReportRow("SERVICE ${index + 1}", details)
        }
    }
}

@Composable
private fun Mode09RawResponsesSection(responses: List<String>) {
    SectionTitle("RAW DATA (M-09)")
    // The section title still renders with no responses, followed by one status row in place of
    // the list.
    if (responses.isEmpty()) {
        ReportRow("STATUS", "No raw Mode 09 responses stored")
        return
    }
    responses.forEachIndexed { index, response ->
        ReportRow("M-09 raw ${index + 1}", response)
    }
}

@Composable
private fun MonitorStatusSection(status: ObdMonitorStatus) {
    SectionTitle(stringResource(R.string.obd_status))
    // Without status data, a single "not available" row replaces the MIL, DTC count and monitor
    // rows.
    if (!status.available) {
        ReportRow(stringResource(R.string.obd_monitor_status), stringResource(R.string.not_available))
        return
    }

    StatusReportRow(
        stringResource(R.string.obd_mil_status),
        if (status.milOn) stringResource(R.string.obd_mil_on) else stringResource(R.string.obd_mil_off),
        if (status.milOn) ErrorRed else SuccessGreen,
    )
    StatusReportRow(stringResource(R.string.obd_stored_dtc_count), status.dtcCount.toString(), TextBlack)

    // Unsupported monitors are left out. A supported monitor is green when complete and red when
    // not ready.
    status.monitors.filter { it.supported }.forEach { monitor ->
        StatusReportRow(
            monitor.name.uppercase(),
            if (monitor.complete) stringResource(R.string.obd_ready) else stringResource(R.string.obd_not_ready),
            if (monitor.complete) SuccessGreen else ErrorRed,
        )
    }
}

@Composable
private fun PreparedSpecialValuesSection(
    groups: List<ReportSpecialGroupPresentation>,
    english: Boolean,
    ecuFamilyId: EcuFamilyId?,
    reportTitle: String?,
) {
    SectionTitle(ecuSpecialReportTitle(ecuFamilyId, reportTitle, english))
    // Group titles are shown exactly as prepared, with no label cleaning or uppercasing here.
    groups.forEach { group ->
        Text(
            text = group.title,
            color = VespaBlue,
            fontSize = 13.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        group.values.forEach { value ->
            ReportRow(value.label, value.value)
        }
    }
}

@Composable
private fun ReportRow(label: String, value: String) {
    // A blank value hides the whole row, divider included, so empty fields leave no gap in the
    // report.
    if (value.isBlank()) return
    // The length limits below are checked against the cleaned text, not the raw label and value.
    val cleanLabel = ReportValueFormatter.cleanLabel(label)
    val cleanValue = ReportValueFormatter.cleanDisplayText(value)
    // Short single-line pairs sit side by side; longer ones stack label over value.
    val inlinePair = !cleanValue.contains("\n") && cleanValue.length <= 28 && cleanLabel.length <= 24

    if (inlinePair) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label takes 44% of the row width and the value 56%. The 12dp end padding comes
            // out of the label's share.
            Text(
                text = cleanLabel,
                fontSize = 11.sp,
                color = TextGrey,
                fontFamily = AppFont,
                modifier = Modifier
                    .weight(0.44f)
                    .padding(end = 12.dp),
            )
            Text(
                text = cleanValue,
                fontSize = 13.sp,
                color = TextBlack,
                fontFamily = AppFont,
                modifier = Modifier.weight(0.56f),
                textAlign = TextAlign.End,
            )
        }
        DividerLine()
        // Returning here stops the stacked layout from also drawing, so each row gets exactly one
        // divider.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
    ) {
        Text(
            text = cleanLabel,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = TextGrey,
            fontFamily = AppFont,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = cleanValue,
            fontSize = 13.sp,
            color = TextBlack,
            fontFamily = AppFont,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    DividerLine()
}

// Fills the report list: a placeholder while the report is being prepared, the report sections
// once a finished diagnosis is available, or an empty placeholder otherwise.
private fun LazyListScope.reportContent(
    lastResult: GenericObdDiagnosticResult?,
    runningResult: GenericObdDiagnosticResult?,
    reportResult: GenericObdDiagnosticResult?,
    manufacturerVehicleData: ManufacturerVehicleData?,
    specialValuesGate: List<*>,
    settings: SettingsData,
    presentationState: State<ReportScreenPresentation?>,
    myMotorcycle: String,
    vin: String,
    isEnglish: Boolean,
    extraValues: Map<String, String>,
    vinInfo: DecodedVinInfo?,
    prediction: VehicleEcuPrediction,
    ecuName: String,
    identityAssessment: VehicleIdentityAssessment,
    identityNote: String,
    obdInfo: ObdVehicleInfo?,
    dtcList1: List<*>,
    dtcList2: List<*>,
    dtcList3: List<*>,
    dtcList4: List<*>,
    dtcList5: List<ReportDtcPresentation>,
    ecuSpecialValues: List<ReportSpecialGroupPresentation>,
    freezeFrameData: ObdFreezeFrameData?,
    rawLogState: MutableState<Boolean>,
    sessionLogLines: List<String>,
    sessionLogState: MutableState<Boolean>,
) {
    // The preparing placeholder wins whenever a last or running result exists but its presentation
    // has not been built yet, so the report never renders against a null presentation.
    if (presentationState.value == null && (lastResult != null || runningResult != null)) {
        // Each item key must be unique within the list; conditional items leave the keys of the
        // others unchanged.
        item(key = "report-preparing") {
            ReportPreparingContent()
        }
    } else if (reportResult != null && !ObdRuntimeSession.diagnosisRunning) {
        // The full report needs a report result and no diagnosis in progress; while a diagnosis
        // runs without a pending presentation, the empty placeholder is shown instead.
        item(key = "my-data") {
            Column(modifier = Modifier.fillMaxWidth()) {
                SectionTitle(stringResource(R.string.section_my_data))
                ReportRow(stringResource(R.string.label_name), settings.myName)
                ReportRow(stringResource(R.string.label_phone), settings.myPhone)
                ReportRow(stringResource(R.string.label_my_motorcycle), myMotorcycle)
            }
        }
        item(key = "dealer") {
            Column(modifier = Modifier.fillMaxWidth()) {
                // The 28 dp spacer separates this section from the previous one; the first section
                // has none.
                Spacer(modifier = Modifier.height(28.dp))
                SectionTitle(stringResource(R.string.section_dealer))
                ReportRow(stringResource(R.string.label_dealer), settings.dealerName)
            }
        }
        item(key = "vehicle-identity") {
            Column(modifier = Modifier.fillMaxWidth()) {
                Spacer(modifier = Modifier.height(28.dp))
                SectionTitle(stringResource(R.string.section_vehicle_ecu))
                ReportRow(stringResource(R.string.label_vin), vin)
                // Labels built inline switch only between English and German; any other language
                // gets the German text.
                ReportRow(
                    if (isEnglish) "ENGINE OPERATING HOURS" else "BETRIEBSSTUNDEN",
                    extraValues["operating_hours"] ?: "",
                )
                ReportRow(stringResource(R.string.label_wmi), vinInfo?.wmi ?: "")
                ReportRow(stringResource(R.string.label_brand_group_manufacturer), buildBrandManufacturerText(vinInfo))
                // The motorcycle row needs a decoded VIN; without one the row is left out rather
                // than shown as "no".
                if (vinInfo != null) {
                    ReportRow(
                        stringResource(R.string.label_motorcycle_detected),
                        if (vinInfo.possibleMotorcycle) {
                            stringResource(R.string.yes)
                        } else {
                            stringResource(R.string.no)
                        },
                    )
                }
                ReportRow(
                    if (isEnglish) "ECU FAMILY" else "ECU FAMILIE",
                    reportResult.ecuProfileMatch.profileDisplayName,
                )
                ReportRow(
                    if (isEnglish) "ECU VARIANT" else "ECU VARIANTE",
                    reportResult.ecuProfileMatch.variantDisplayName,
                )
                // Confidence is printed with a percent sign, e.g. 85 becomes "85%".
                ReportRow(
                    if (isEnglish) "PROFILE MATCH" else "PROFIL MATCH",
                    "${reportResult.ecuProfileMatch.confidence}%",
                )
                // Prediction rows are added only when a prediction is available, so none of the
                // four appear otherwise.
                if (prediction.available) {
                    // Each expected ECU type goes on its own line.
                    ReportRow(
                        if (isEnglish) "EXPECTED ECU" else "ERWARTETE ECU",
                        prediction.expectedCatalogEcuTypes.joinToString("\n"),
                    )
                    // An empty family list joins to an empty string, so the blank check below also
                    // covers the case of no expected families.
                    var expectedFamilies = prediction.expectedFamilyIds.joinToString("\n") { it.displayName }
                    if (expectedFamilies.isBlank()) {
                        expectedFamilies = if (isEnglish) "No implemented profile" else "Kein implementiertes Profil"
                    }
                    ReportRow(
                        if (isEnglish) "EXPECTED PROFILE FAMILY" else "ERWARTETE PROFILFAMILIE",
                        expectedFamilies,
                    )
                    // Joins the source enum name and its confidence with a middle dot, e.g. a
                    // confidence of 70 gives "<name> · 70%".
                    ReportRow(
                        if (isEnglish) "PREDICTION SOURCE" else "PROGNOSEQUELLE",
                        "${prediction.source.name} \u00b7 ${prediction.confidence}%",
                    )
                    // Three outcomes: matched and expected by the prediction is confirmed, matched
                    // but not expected is confirmed with a catalog deviation, and unmatched is not
                    // confirmed.
                    ReportRow(
                        if (isEnglish) "PROFILE VERIFICATION" else "PROFILVERIFIZIERUNG",
                        if (reportResult.ecuProfileMatch.matched &&
                            prediction.expects(reportResult.ecuProfileMatch.familyId)
                        ) {
                            if (isEnglish) "LIVE CONFIRMED" else "LIVE BEST\u00c4TIGT"
                        } else if (reportResult.ecuProfileMatch.matched) {
                            if (isEnglish) {
                                "LIVE CONFIRMED WITH CATALOG DEVIATION"
                            } else {
                                "LIVE BEST\u00c4TIGT MIT KATALOGABWEICHUNG"
                            }
                        } else {
                            if (isEnglish) {
                                "NOT LIVE CONFIRMED - FUNCTIONS DISABLED"
                            } else {
                                "NICHT LIVE BEST\u00c4TIGT \u2013 FUNKTIONEN GESPERRT"
                            }
                        },
                    )
                }
                ReportRow(stringResource(R.string.label_ecu_name), ecuName)
                // Identity rows appear only for a non-consistent status; a consistent identity
                // adds nothing here.
                if (identityAssessment.status != VehicleIdentityStatus.CONSISTENT) {
                    ReportRow(
                        if (isEnglish) "VEHICLE IDENTITY" else "FAHRZEUGIDENTIT\u00c4T",
                        identityAssessment.status.name,
                    )
                    ReportRow(if (isEnglish) "IDENTITY NOTE" else "IDENTIT\u00c4TSHINWEIS", identityNote)
                }
            }
        }
        item(key = "ecu-software-summary") {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Multiple calibration IDs go on separate lines; a missing obdInfo or ID list
                // gives an empty value rather than hiding the row.
                ReportRow(
                    stringResource(R.string.label_calibration),
                    obdInfo?.calibrationIds?.joinToString("\n") ?: "",
                )
                ReportRow(stringResource(R.string.label_cvn), obdInfo?.cvns?.joinToString("\n") ?: "")
                // A key missing from extraValues still shows its row, with an empty value, so the
                // row set stays fixed across vehicles.
                ReportRow(
                    if (isEnglish) "ECU PART NUMBER" else "ECU TEILENUMMER",
                    extraValues["ecu_part_number"] ?: "",
                )
                ReportRow(if (isEnglish) "SOFTWARE ID" else "SOFTWARE-ID", extraValues["software_id"] ?: "")
                ReportRow(
                    if (isEnglish) "SOFTWARE FAMILY" else "SOFTWARE-FAMILIE",
                    extraValues["software_family"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "CALIBRATION BLOCK" else "KALIBRIERBLOCK",
                    extraValues["calibration_block"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "HARDWARE NUMBER" else "HARDWARE-NUMMER",
                    extraValues["hardware_number"] ?: "",
                )
                ReportRow(if (isEnglish) "SUPPLIER" else "LIEFERANT", extraValues["supplier"] ?: "")
                ReportRow(if (isEnglish) "BOOT ID" else "BOOT-ID", extraValues["boot_id"] ?: "")
                ReportRow(
                    if (isEnglish) "APPLICATION ID" else "APPLICATION-ID",
                    extraValues["application_id"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "PROGRAMMING DATE" else "PROGRAMMIERDATUM",
                    extraValues["programming_date"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "WORKSHOP CODE" else "WERKSTATTCODE",
                    extraValues["workshop_code"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "APPLICATION CHECKSUM" else "APPLICATION-PR\u00dcFSUMME",
                    extraValues["application_checksum"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "CALIBRATION CHECKSUM / CVN" else "KALIBRIERUNGS-PR\u00dcFSUMME / CVN",
                    extraValues["calibration_checksum"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "BOOTLOADER CHECKSUM" else "BOOTLOADER-PR\u00dcFSUMME",
                    extraValues["bootloader_checksum"] ?: "",
                )
                ReportRow(if (isEnglish) "DATASET DATE" else "DATASET-DATUM", extraValues["dataset_date"] ?: "")
                ReportRow(
                    if (isEnglish) "VARIANT CODING" else "VARIANTENCODIERUNG",
                    extraValues["variant_coding"] ?: "",
                )
                ReportRow(
                    if (isEnglish) "BATTERY VOLTAGE" else "BATTERIESPANNUNG",
                    extraValues["battery_voltage"] ?: "",
                )
                // This label stays the same in both languages.
                ReportRow("MIL STATUS", extraValues["mil_status"] ?: "")
                ReportRow(
                    if (isEnglish) "COOLANT TEMPERATURE" else "K\u00dcHLMITTELTEMPERATUR",
                    extraValues["coolant_temperature"] ?: "",
                )
                ReportRow("TPS", extraValues["tps"] ?: "")
                ReportRow(
                    if (isEnglish) "TRANSPORT BITS" else "TRANSPORT-BITS",
                    extraValues["transport_bits"] ?: "",
                )
            }
        }
        item(key = "obd-identification-capabilities") {
            VehicleInfoDetails(obdInfo)
        }
        // The manufacturer section is left out entirely when there is no manufacturer data.
        if (manufacturerVehicleData != null) {
            item(key = "manufacturer-vehicle") {
                ManufacturerVehicleContent(manufacturerVehicleData, isEnglish)
            }
        }
        item(key = "dtc") {
            DtcSectionContent(dtcList1, dtcList2, dtcList3, dtcList4, dtcList5)
        }
        val reasons = reportResult.ecuProfileMatch.reasons
        // Profile reasons are listed only when the match produced at least one.
        if (reasons.isNotEmpty()) {
            item(key = "profile-reasons") {
                EcuProfileMatchContent(isEnglish, reasons)
            }
        }
        // Visibility is decided by specialValuesGate, while the rows themselves come from
        // ecuSpecialValues, so the two lists are checked independently.
        if (specialValuesGate.isNotEmpty()) {
            item(key = "ecu-special-values") {
                SpecialValuesContent(ecuSpecialValues, isEnglish, reportResult)
            }
        }
        item(key = "mode09-raw") {
            Mode09RawResponsesContent(obdInfo)
        }
        item(key = "monitor-status") {
            MonitorStatusContent(reportResult)
        }
        item(key = "freeze-frame") {
            FreezeFrameContent(freezeFrameData, isEnglish)
        }
        // The raw log is included only when the setting allows it.
        if (settings.includeRawLogInReport) {
            item(key = "raw-log") {
                RawLogContent(reportResult, rawLogState, isEnglish)
            }
        }
        item(key = "session-log") {
            SessionLogContent(sessionLogLines, sessionLogState, isEnglish)
        }
    } else {
        // Also reached when a finished report exists but a new diagnosis has started.
        item(key = "report-empty") {
            ReportEmptyContent()
        }
    }
}

// Counts of zero or less are shown as an empty value.
@Composable
private fun VehicleInfoDetails(info: ObdVehicleInfo?) {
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
private fun ManufacturerVehicleContent(
    data: ManufacturerVehicleData,
    english: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        ManufacturerVehicleSection(data, english)
    }
}

@Composable
private fun DtcSectionContent(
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
private fun EcuProfileMatchContent(english: Boolean, reasons: List<String>) {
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
private fun SpecialValuesContent(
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
private fun Mode09RawResponsesContent(info: ObdVehicleInfo?) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        // Without vehicle info the section is still drawn, with an empty list.
        Mode09RawResponsesSection(info?.rawResponses ?: emptyList())
    }
}

@Composable
private fun MonitorStatusContent(result: GenericObdDiagnosticResult) {
    Column(Modifier.fillMaxWidth()) {
        Spacer(Modifier.height(28.dp))
        MonitorStatusSection(result.monitorStatus)
    }
}

// Uses the name in the chosen language and falls back to the other one when it is blank.
@Composable
private fun FreezeFrameContent(data: ObdFreezeFrameData?, english: Boolean) {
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
private fun RawLogContent(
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
private fun SessionLogContent(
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
        shareReportPdf(context, busyMessage)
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
        saveReportAndNotify(context, busyMessage)
        busyMessage.value = null
    }
}

/**
 * Every source is nullable. With no diagnosis result, the DTC and special-value lists are empty
 * but all summary keys are still present.
 */
private fun buildReportScreenPresentation(
    context: Context,
    quickDiagnosisState: GenericObdDiagnosticResult?,
    fullDiagnosisState: GenericObdDiagnosticResult?,
    manufacturerLookupState: ManufacturerVehicleData?,
    ecuPredictionState: VehicleEcuPrediction?,
    eventLogSnapshot: List<String>,
    motorcycleDisplayName: String?,
    isEnglish: Boolean,
): ReportScreenPresentation {
    val result = DiagnosticSessionStore.reportDiagnosisResult(
        quickDiagnosisState,
        fullDiagnosisState,
        manufacturerLookupState,
    )
    val vehicleInfo = result?.vehicleInfo
    val vin = vehicleInfo?.vin.orEmpty()
    // A blank VIN becomes null, so the decoder is not called with it.
    val rawVin = vin.takeIf { it.isNotBlank() }
    val decodedVinInfo = rawVin?.let { VinDecoder.decode(context, it) }
    // Manufacturer data is only used when it is reportable and belongs to the same VIN
    val normalizedManufacturer =
        manufacturerLookupState?.takeIf { it.reportable && it.vin.equals(vin, ignoreCase = true) }
    // Manufacturer data that fails the VIN check never influences the identity assessment or the
    // display name.
    val identityAssessment = VehicleIdentityGuard.assess(
        vehicle = vehicleInfo,
        detectedMatch = result?.ecuProfileMatch,
        manufacturerData = normalizedManufacturer,
    )
    val vehicleNameFamilyId = result?.ecuProfileMatch?.familyId
    val friendlyEcuName = VehicleDisplayNameResolver.resolve(
        manufacturerData = normalizedManufacturer,
        profileFamily = vehicleNameFamilyId,
        fallbackName = motorcycleDisplayName,
    )
    // Order matters: when the assessment asks for the raw ECU name, it is shown even if the status
    // is CONFLICT or UNVERIFIED. A consistent status without that flag yields an empty string.
    val rawEcuDisplayName = when {
        identityAssessment.showRawEcuNameInSummary -> identityAssessment.rawEcuName
        identityAssessment.status == VehicleIdentityStatus.CONFLICT ->
            if (isEnglish) "Unverified - identity conflict" else "Nicht verifiziert - Identitätskonflikt"
        identityAssessment.status == VehicleIdentityStatus.UNVERIFIED ->
            if (isEnglish) "Unverified Mode 09 value" else "Nicht verifizierter Mode-09-Wert"
        else -> ""
    }
    // This when has no else branch, so a new identity status must get its own footer here.
    val rawIdentityFooter = when (identityAssessment.status) {
        VehicleIdentityStatus.CONSISTENT -> ""
        // A null model year drops the suffix entirely; 2021 gives " MY2021".
        VehicleIdentityStatus.CONFLICT -> if (isEnglish) {
            "KTM manufacturer data identifies ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY$it" }.orEmpty()}; the raw Mode 09 ECU-name value is contradictory and is not used as an ECU-family identity."
        } else {
            "Die KTM-Herstellerabfrage identifiziert ${identityAssessment.manufacturerModelName}${identityAssessment.manufacturerModelYear?.let { " MY$it" }.orEmpty()}; der widersprüchliche rohe Mode-09-ECU-Name wird nicht als ECU-Familienidentität verwendet."
        }
        VehicleIdentityStatus.UNVERIFIED -> if (isEnglish) {
            "The raw Mode 09 ECU-name value is not supported by the verified ECU profile or confirmed software identity."
        } else {
            "Der rohe Mode-09-ECU-Name wird weder durch das verifizierte ECU-Profil noch durch eine bestätigte Softwareidentität gestützt."
        }
    }
    val storedDtcs = result?.storedDtcs.orEmpty()
    val pendingDtcs = result?.pendingDtcs.orEmpty()
    val permanentDtcs = result?.permanentDtcs.orEmpty()
    // The three lists are merged into a set, so a code reported under several statuses is passed
    // once.
    val activeProfileDtcs = ProfileDtcSummaryExtractor.activeProfileDtcs(
        result?.ecuSpecialValues.orEmpty(),
        (storedDtcs + pendingDtcs + permanentDtcs).toSet(),
    )

    // Titles fall back to the other language when the preferred one is blank. The row uses the
    // resolved code rather than the raw input string.
    fun resolvedDtcRows(status: String, codes: List<String>): List<ReportDtcPresentation> {
        return codes.map { storedCode ->
            val dtc = DtcResolver.resolve(context, storedCode)
            val title = if (isEnglish) {
                dtc.nameEn.ifBlank { dtc.nameDe }
            } else {
                dtc.nameDe.ifBlank { dtc.nameEn }
            }
            ReportDtcPresentation(status, dtc.code, title)
        }
    }

    // Rows are ordered stored, pending, permanent, then profile DTCs. A code present in several
    // lists appears once per status.
    val resolvedDtcs = buildList {
        addAll(resolvedDtcRows("STORED", storedDtcs))
        addAll(resolvedDtcRows("PENDING", pendingDtcs))
        addAll(resolvedDtcRows("PERMANENT", permanentDtcs))
        addAll(activeProfileDtcs.map {
            ReportDtcPresentation(it.status, it.code, it.description)
        })
    }
    val specials = result?.ecuSpecialValues.orEmpty()
    // sortedWith is stable. Groups with equal specialGroupOrder keep groupBy's first-appearance
    // order, and values keep their input order within a group.
    val specialGroups = specials
        .filter(EcuSpecialValue::report)
        .groupBy { it.group.ifBlank { "M3C" } }
        .toList()
        .sortedWith(compareBy<Pair<String, List<EcuSpecialValue>>> { specialGroupOrder(it.first) })
        .map { (group, values) ->
            ReportSpecialGroupPresentation(
                title = ReportValueFormatter.cleanLabel(displaySpecialGroupName(group)).uppercase(Locale.ROOT),
                values = values.map {
                    val label = if (isEnglish) {
                        // Falls back from the preferred language to the other one, then to the raw
                        // key, so a label is never blank unless all three are.
                        it.nameEn.ifBlank { it.nameDe.ifBlank { it.key } }
                    } else {
                        it.nameDe.ifBlank { it.nameEn.ifBlank { it.key } }
                    }
                    ReportSpecialValuePresentation(
                        label = label,
                        value = ReportValueFormatter.specialValueDetail(it, isEnglish),
                    )
                },
            )
        }
    // buildMap preserves insertion order, so the summary rows iterate in the order put here.
    val summaryRows = buildMap {
        put("operating_hours", ReportValueFormatter.summaryOperatingHours(specials, isEnglish))
        put("ecu_part_number", ReportValueFormatter.summaryEcuPartNumber(specials))
        put("software_id", ReportValueFormatter.summarySoftwareId(specials))
        put("software_family", findSpecialValue(specials, "kwp_1a_sw_family"))
        put("calibration_block", ReportValueFormatter.summaryCalibrationBlock(specials))
        put("hardware_number", ReportValueFormatter.summaryHardwareNumber(specials))
        put("supplier", findSpecialValue(specials, "kwp_1a_supplier"))
        put("boot_id", ReportValueFormatter.summaryBootId(specials))
        put("application_id", ReportValueFormatter.summaryApplicationId(specials))
        put("programming_date", ReportValueFormatter.summaryProgrammingDate(specials))
        put("workshop_code", ReportValueFormatter.summaryWorkshopCode(specials))
        put("application_checksum", ReportValueFormatter.summaryApplicationChecksum(specials))
        put("calibration_checksum", ReportValueFormatter.summaryCalibrationChecksum(specials))
        put("bootloader_checksum", ReportValueFormatter.summaryBootloaderChecksum(specials))
        put("dataset_date", findSpecialValue(specials, "kwp_1a_dataset_date"))
        put("variant_coding", ReportValueFormatter.summaryVariantCoding(specials, isEnglish))
        put("battery_voltage", ReportValueFormatter.summaryBatteryVoltage(specials))
        put(
            "mil_status",
            ReportValueFormatter.summaryMilStatus(
                result?.monitorStatus ?: ObdMonitorStatus(),
                isEnglish,
            ),
        )
        put("coolant_temperature", ReportValueFormatter.summaryCoolantTemperature(specials))
        put("tps", ReportValueFormatter.summaryTps(specials))
        put("transport_bits", ReportValueFormatter.summaryTransportBits(specials))
    }

    return ReportScreenPresentation(
        diagnosis = result,
        events = eventLogSnapshot,
        decodedVin = decodedVinInfo,
        manufacturerVehicleData = normalizedManufacturer,
        ecuProfilePrediction = ecuPredictionState ?: VehicleEcuPrediction.NONE,
        identityAssessment = identityAssessment,
        profileDtcSummaries = activeProfileDtcs,
        dtcRows = resolvedDtcs,
        specialGroups = specialGroups,
        summaryValues = summaryRows,
        displayedMotorcycle = friendlyEcuName,
        displayedEcuName = rawEcuDisplayName,
        identityNote = rawIdentityFooter,
    )
}

/**
 * Keeps the friendly name unless it looks generic, unusable or code-like. Only then are the names
 * reported by the bike tried, in the listed priority order.
 */
private fun detectedMotorcycleDisplayName(
    friendlyName: String,
    values: List<EcuSpecialValue>,
    ecuFamily: String,
): String {
    val safeFriendly = friendlyName.trim().uppercase(Locale.ROOT)
    val familyIsSpecific = !ecuFamily.isBlank() &&
        ecuFamily.uppercase(Locale.ROOT) != "GENERIC" &&
        ecuFamily.uppercase(Locale.ROOT) != "GENERIC OBD"
    // Short names that look like part or calibration codes rather than a model name
    val safeFriendlyLooksTechnical = safeFriendly.length in 3..6 && (
        listOf("VBK", "QH", "KM", "A2C").any { safeFriendly.startsWith(it) } ||
            safeFriendly == "OPEN" ||
            safeFriendly == "OPE"
        )
    val safeFriendlyLooksWrong =
        friendlyName.isBlank() ||
            safeFriendly == "GENERIC MOTORCYCLE" ||
            safeFriendly == "CUSTOM MOTORCYCLE" ||
            !isUsefulSummaryValue(friendlyName) ||
            safeFriendlyLooksTechnical

    if (!safeFriendlyLooksWrong) return friendlyName

    val detectedFromBike = firstNonBlankSpecialValue(
        values,
        "kwp_1a_vehicle_name_07",
        "kwp_1a_model_name_08",
        "kwp_1a_vehicle_targets",
    )

    // A blank or technical bike value is replaced by a specific ECU family when there is one.
    // Otherwise a blank value falls back to the friendly name, while a technical one is still
    // returned.
    if (detectedFromBike.isBlank() || isTechnicalVehicleIdentifier(detectedFromBike)) {
        if (familyIsSpecific) return ecuFamily
        if (detectedFromBike.isBlank()) return friendlyName
    }
    return detectedFromBike
}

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

/**
 * Display strings for one diagnostic trouble code line: status, code and description.
 */
private data class ReportDtcPresentation(
    val status: String,
    val code: String,
    val description: String
)

/**
 * A null return means the Downloads save failed. Callers log it instead of throwing.
 */
internal suspend fun generateAndSavePdf(context: Context): Uri? {
    val data = ReportDataBuilder.build()
    val pdf = PdfReportGenerator.generate(context, data)
    return ReportFileManager.savePdfToDownloads(context, pdf)
}

/**
 * Builds report data and renders it to a PDF file. Callers here wrap it in Dispatchers.IO.
 */
internal suspend fun generateReportPdf(context: Context): File {
    val data = ReportDataBuilder.build()
    return PdfReportGenerator.generate(context, data)
}

private suspend fun saveReportAndNotify(
    context: Context,
    workOverlayMessage: MutableState<String?>
) {
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_save_selected))
    val saveUri = withContext(Dispatchers.IO) { generateAndSavePdf(context) }
    // A null Uri is the only failure handled here. Exceptions from generation propagate and skip
    // the overlay reset below.
    if (saveUri != null) {
        DiagnosticSessionStore.addEvent(context.getString(R.string.report_saved_downloads))
    } else {
        DiagnosticSessionStore.addEvent(context.getString(R.string.report_save_failed))
    }
    workOverlayMessage.value = null
}

private suspend fun shareReportPdf(
    context: Context,
    workOverlayMessage: MutableState<String?>
) {
    // Logged before generation, so the session log records the choice even if generation throws.
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_share_selected))
    val pdf = withContext(Dispatchers.IO) { generateReportPdf(context) }
    DiagnosticSessionStore.addEvent(context.getString(R.string.report_share_pdf_created))
    // The overlay is cleared only once the PDF exists. An exception above leaves it set.
    workOverlayMessage.value = null
    ReportFileManager.sharePdf(context, pdf)
}

private data class ReportScreenPresentation(
    val diagnosis: GenericObdDiagnosticResult?,
    val events: List<String>,
    val decodedVin: DecodedVinInfo?,
    val manufacturerVehicleData: ManufacturerVehicleData?,
    val ecuProfilePrediction: VehicleEcuPrediction,
    val identityAssessment: VehicleIdentityAssessment,
    val profileDtcSummaries: List<ProfileDtcSummary>,
    val dtcRows: List<ReportDtcPresentation>,
    val specialGroups: List<ReportSpecialGroupPresentation>,
    val summaryValues: Map<String, String>,
    val displayedMotorcycle: String,
    val displayedEcuName: String,
    val identityNote: String,
)

private data class ReportSpecialGroupPresentation(
    val title: String,
    val values: List<ReportSpecialValuePresentation>,
)

private data class ReportSpecialValuePresentation(
    val label: String,
    val value: String,
)

private data class SessionHeaderUiModel(
    val vinDigits: String,
    val motorcycleName: String,
    val dateTimeText: String,
    val ecuName: String,
)

// Share (prepare) or save: the busy text stays up until the PDF is handed on or saved.
private suspend fun exportReport(
    context: Context,
    result: GenericObdDiagnosticResult,
    share: Boolean,
    onBusy: (String?) -> Unit,
) {
    val busyMessage = mutableStateOf<String?>(
        context.getString(if (share) R.string.report_prepare_running else R.string.report_save_running)
    )
    onBusy(busyMessage.value)
    try {
        if (share) shareReportPdf(context, busyMessage) else saveReportAndNotify(context, busyMessage)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        DiagnosticSessionStore.addEvent(context.getString(R.string.report_action_failed))
    } finally {
        onBusy(null)
    }
}

// The report's own look-ups where a name is code-like: no spaces, digits inside, upper case.
private fun isTechnicalVehicleIdentifier(value: String): Boolean {
    val text = value.trim()
    return text.isNotEmpty() && ' ' !in text && text.any { it.isDigit() } && text == text.uppercase(Locale.ROOT)
}

private fun buildBrandManufacturerText(vinInfo: DecodedVinInfo?): String {
    return listOfNotNull(
        vinInfo?.brandHint?.takeIf { it.isNotBlank() },
        vinInfo?.manufacturer?.takeIf { it.isNotBlank() }
    ).distinct().joinToString(" / ")
}

private fun reportTimestamp(): Long = System.currentTimeMillis()

private fun formatShortDate(millis: Long?): String {
    return millis?.let { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date(it)) }.orEmpty()
}

// 0 or less counts as not set.
private fun formatManufacturerLookupTime(millis: Long): String {
    if (millis <= 0L) return ""
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(millis))
}

// The two texts of ComposableSingletons$ReportScreenKt.java, drawn in a column.
@Composable
private fun ReportPreparingContent() {
    Column(Modifier.fillMaxWidth()) { `ComposableSingletons$ReportScreenKt`.INSTANCE.`getLambda$1187782112$app`().invoke(this, currentComposer, 0) }
}

@Composable
private fun ReportEmptyContent() {
    Column(Modifier.fillMaxWidth()) { `ComposableSingletons$ReportScreenKt`.INSTANCE.`getLambda$591537737$app`().invoke(this, currentComposer, 0) }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        color = TextBlack,
        fontSize = 15.sp,
        fontFamily = AppFont,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(bottom = 6.dp),
    )
}

@Composable
private fun SectionPanel(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier) {
        SectionTitle(title)
        content()
    }
}

@Composable
private fun DividerLine() {
    Box(
        Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LineGrey)
    )
}

@Composable
private fun TextActionButton(text: String, onClick: () -> Unit, color: Color, modifier: Modifier = Modifier) {
    Text(
        text = text,
        color = color,
        fontSize = 16.sp,
        fontFamily = AppFont,
        fontWeight = FontWeight.Bold,
        modifier = modifier
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
    )
}

@Composable
private fun ShareSaveRow(enabled: Boolean, onShare: () -> Unit, onSave: () -> Unit) {
    val color = if (enabled) VespaBlue else TextGrey
    Row(Modifier.fillMaxWidth()) {
        TextActionButton(stringResource(R.string.report_share), { if (enabled) onShare() }, color, Modifier.weight(1f))
        TextActionButton(stringResource(R.string.report_save), { if (enabled) onSave() }, color, Modifier.weight(1f))
    }
}

// Covers the screen and swallows taps while an export runs.
@Composable
private fun BlockingWorkOverlay(message: String) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ModalScrim)
            .clickable(enabled = true, onClick = {}),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = message, color = Color.White, fontSize = 16.sp, fontFamily = AppFont, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun StatusReportRow(label: String, value: String, color: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, fontSize = 11.sp, color = TextGrey, fontFamily = AppFont, modifier = Modifier.weight(0.44f))
        Text(
            text = value,
            fontSize = 13.sp,
            color = color,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(0.56f),
            textAlign = TextAlign.End,
        )
    }
    DividerLine()
}

@Composable
private fun DtcReportRow(status: String, code: String, description: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        Text(text = status, fontSize = 11.sp, color = TextGrey, fontFamily = AppFont, fontWeight = FontWeight.Bold)
        Text(text = code, fontSize = 16.sp, color = ErrorRed, fontFamily = AppFont, fontWeight = FontWeight.Bold)
        Text(text = ReportValueFormatter.cleanDisplayText(description), fontSize = 13.sp, color = TextBlack, fontFamily = AppFont)
    }
    DividerLine()
}

@Composable
private fun ReportInfoLines(lines: List<Pair<String, String>>) {
    lines.forEach { (label, value) -> ReportRow(label, value) }
}

// Summary keys such as "ecu_part_number" are shown as "ECU PART NUMBER".
@Composable
private fun ReportInfoPanel(title: String, lines: Map<String, String>, modifier: Modifier = Modifier) {
    SectionPanel(title, modifier) {
        ReportInfoLines(lines.map { (key, value) -> key.replace('_', ' ').uppercase(Locale.ROOT) to value })
    }
}

@Composable
private fun IdentityNeedsCheckPanel(assessment: VehicleIdentityAssessment, modifier: Modifier = Modifier, isEnglish: Boolean) {
    SectionPanel(if (isEnglish) "Check vehicle identity" else "Fahrzeugidentität prüfen", modifier) {
        StatusReportRow(if (isEnglish) "VEHICLE IDENTITY" else "FAHRZEUGIDENTITÄT", assessment.status.name, ErrorRed)
        ReportRow(if (isEnglish) "MANUFACTURER MODEL" else "HERSTELLERMODELL", assessment.manufacturerModelName)
        ReportRow(if (isEnglish) "RAW ECU NAME" else "ROHER ECU-NAME", assessment.rawEcuName)
    }
}

@Composable
private fun VehicleIdentitySummaryCard(
    session: SessionHeaderUiModel,
    ecuLabel: String,
    vinDecodeStatus: DecodedVinInfo?,
    manufacturerData: ManufacturerVehicleData?,
    modifier: Modifier = Modifier,
) {
    val english = LocalContext.current.resources.configuration.locales[0].language == "en"
    Column(modifier) {
        Text(text = session.motorcycleName, color = TextBlack, fontSize = 18.sp, fontFamily = AppFont, fontWeight = FontWeight.Bold)
        Text(text = session.dateTimeText, color = TextGrey, fontSize = 12.sp, fontFamily = AppFont)
        ReportRow(stringResource(R.string.label_vin), session.vinDigits)
        ReportRow("ECU", session.ecuName.ifBlank { ecuLabel })
        ReportRow(stringResource(R.string.label_brand_group_manufacturer), buildBrandManufacturerText(vinDecodeStatus))
        manufacturerData?.let { ManufacturerVehicleContent(it, english) }
    }
}

@Composable
private fun DtcSummaryPanel(summaries: List<ProfileDtcSummary>, rows: List<ReportDtcPresentation>, isEnglish: Boolean) {
    if (rows.isEmpty() && summaries.isEmpty()) {
        ReportRow("STATUS", stringResource(R.string.diagnosis_no_dtcs))
    }
    rows.forEach { ReportRow(it.code, it.description) }
}

@Composable
private fun DtcReportSectionsPanel(
    storedDtcs: List<String>,
    pendingDtcs: List<String>,
    permanentDtcs: List<String>,
    reportRows: List<ReportDtcPresentation>,
    freezeFrame: ObdFreezeFrameData?,
    modifier: Modifier = Modifier,
    isEnglish: Boolean,
) {
    Column(modifier) {
        DtcSectionContent(storedDtcs, pendingDtcs, permanentDtcs, reportRows, reportRows)
        FreezeFrameContent(freezeFrame, isEnglish)
    }
}

@Composable
private fun EcuProfilePredictionPanel(prediction: VehicleEcuPrediction, isEnglish: Boolean) {
    if (!prediction.available) {
        ReportRow(stringResource(R.string.label_status), stringResource(R.string.not_available))
        return
    }
    ReportRow(if (isEnglish) "EXPECTED ECU" else "ERWARTETE ECU", prediction.expectedCatalogEcuTypes.joinToString("\n"))
    ReportRow(
        if (isEnglish) "EXPECTED PROFILE FAMILY" else "ERWARTETE PROFILFAMILIE",
        prediction.expectedFamilyIds.joinToString("\n") { it.displayName }
    )
    ReportRow(if (isEnglish) "PREDICTION SOURCE" else "PROGNOSEQUELLE", "${prediction.source.name} \u00b7 ${prediction.confidence}%")
}

@Composable
private fun EcuSpecialValuesPanel(values: List<EcuSpecialValue>, groups: List<ReportSpecialGroupPresentation>, isEnglish: Boolean) {
    groups.forEach { group ->
        Text(
            text = group.title,
            color = VespaBlue,
            fontSize = 13.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        )
        group.values.forEach { ReportRow(it.label, it.value) }
    }
}

// Shows at most the first 40 lines while expanded; the PDF carries the whole log.
@Composable
private fun TechnicalLogPreview(
    lines: List<String>,
    expanded: Boolean,
    onToggle: (Boolean) -> Unit,
    english: Boolean,
    showToggle: Boolean,
) {
    if (showToggle && lines.isNotEmpty()) {
        TextActionButton(
            text = if (expanded) {
                if (english) "Hide" else "Ausblenden"
            } else {
                if (english) "Show" else "Anzeigen"
            },
            onClick = { onToggle(!expanded) },
            color = VespaBlue,
        )
    }
    if (!expanded) return
    lines.take(40).forEach { line ->
        Text(text = line, color = TextBlack, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
    }
    if (lines.size > 40) {
        Text(
            text = if (english) "+ ${lines.size - 40} more lines" else "+ ${lines.size - 40} weitere Zeilen",
            color = TextGrey,
            fontSize = 11.sp,
            fontFamily = AppFont,
        )
    }
}

@Composable
private fun SessionEventLogPanel(events: List<String>, expanded: Boolean, onToggle: () -> Unit) {
    if (events.isEmpty()) {
        ReportRow(stringResource(R.string.label_status), stringResource(R.string.report_no_session_log))
        return
    }
    val english = LocalContext.current.resources.configuration.locales[0].language == "en"
    TechnicalLogPreview(events, expanded, { onToggle() }, english, true)
}
