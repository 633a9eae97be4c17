package com.dradavia.coodiag.ui.screens.report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.vehicle.VehicleIdentityGuard
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.VespaBlue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val AppFont = FontFamily.Default

@Composable
fun ReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Settings are loaded once per context. Changes saved elsewhere are not picked up while this
    // screen keeps the same context.
    val settings = remember(context) { SettingsStore.load(context) }
    var exportInProgress by remember { mutableStateOf<String?>(null) }
    // Only the first locale is checked. Any language other than "en" gets the Italian literals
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
            ReportScreenPresentation.build(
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
                    category = "REPORT_PRESENTATION_READY",
                    title = "Report presentation model prepared off the main thread",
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
                            "Descrizione sintetica dei DTC rilevati"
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
                        title = if (isEnglish) "ECU identification" else "Identificazione ECU",
                        modifier = panelModifier
                    ) {
                        ReportInfoLines(
                            lines = listOf(
                                (if (isEnglish) "ECU" else "ECU") to displayedEcuName,
                                (if (isEnglish) "Identity note" else "Nota identità") to identityNote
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
                        // is still composed with an empty list, and both controls flip the same
                        // showRawLog state.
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
                        technicalLogPreview(
                            lines = diagnosis?.rawLog.orEmpty(),
                            expanded = showRawLog,
                            onToggle = { showRawLog = !showRawLog },
                            showLabel = stringResource(R.string.report_show_raw_log),
                            hideLabel = stringResource(R.string.report_hide_raw_log)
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
