/*
 * Runs OBD diagnoses from a Compose screen and shows their progress, the trouble codes they find,
 * and a clear-codes-then-recheck flow, with a route onward to the report. DiagnosisScreen keeps
 * its screen state in remembered MutableState holders. Its three local run functions follow one
 * pattern: they mark the run as busy, execute the GenericObdDiagnosticManager call on
 * Dispatchers.IO with ObdRuntimeSession.diagnosisRunning raised around it, then store the result
 * in DiagnosticSessionStore, log it, upload the log and notify ManufacturerLookupCoordinator. On
 * first composition the screen either reuses a stored diagnosis or starts a quick run. The
 * top-level runClearAndRecheck receives the state holders themselves and writes them through small
 * setter functions. Full-screen overlays block input while codes are being cleared, while a report
 * is being prepared, and during the short notice shown when no report is ready yet.
 */
@file:JvmName("DiagnosisScreenKt")

package com.dradavia.coodiag.ui.screens.diagnosis

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticManager
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.dtc.DtcResolver
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupCoordinator
import com.dradavia.coodiag.core.report.ProfileDtcSummaryExtractor
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.upload.CoodiagDiagnosticLogUploader
import com.dradavia.coodiag.ui.theme.ErrorRed
import com.dradavia.coodiag.ui.theme.LineGrey
import com.dradavia.coodiag.ui.theme.ModalScrim
import com.dradavia.coodiag.ui.theme.SuccessGreen
import com.dradavia.coodiag.ui.theme.TextBlack
import com.dradavia.coodiag.ui.theme.TextGrey
import com.dradavia.coodiag.ui.theme.VespaBlue
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Every Text on this screen takes this one font family, so changing it here changes all of them.
 */
private val AppFont = FontFamily.Default

/**
 * Hosts the whole diagnosis flow. onOpenReport is called only after a successful first diagnosis
 * exists, and onBack is called only when the clear/recheck run is not active.
 */
@Composable
fun DiagnosisScreen(
    onBack: () -> Unit,
    onOpenReport: () -> Unit
) {
    // Captured by the run functions and passed to every GenericObdDiagnosticManager they create.
    val context = LocalContext.current
    // This scope is tied to the composition, so a run or report navigation launched from a click
    // is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // stringResource works only during composition, so these texts are read here and then captured
    // by the suspend run functions below.
    val diagnosisAnalyzingText = stringResource(R.string.diagnosis_analyzing)
    val diagnosisStartedText = stringResource(R.string.diagnosis_started)
    val diagnosisDoneText = stringResource(R.string.diagnosis_done)
    val diagnosisFailedText = stringResource(R.string.diagnosis_failed)

    // Starts as true, so the first frame already shows the busy state: grey status text and
    // disabled actions. The LaunchedEffect below then either reuses a stored result or starts a
    // run. The holder object is kept, not only the delegated var, so that runClearAndRecheck can
    // write it from outside this composable.
    val loading = remember { mutableStateOf(true) }
    var isDiagnosisRunning by loading
    // A null value means there is nothing to show, and the content area renders the progress view
    // instead. The quick and full runs reset it to null; the DTC-only run does not.
    var diagnosisResult by remember { mutableStateOf<GenericObdDiagnosticResult?>(null) }
    // Chooses what the diagnosis button starts: true starts a full run and false starts a DTC-only
    // run. A successful quick run sets it to true. A successful full run and a finished
    // clear/recheck set it to false.
    val nextDiagnosisRunsFull = remember { mutableStateOf(false) }
    var isFullMode by nextDiagnosisRunsFull
    // True only while runClearAndRecheck is executing. It drives the clear overlay, the
    // BackHandler and the guard on the Back button.
    val clearRecheckInProgress = remember { mutableStateOf(false) }
    var isDtcRefreshRunning by clearRecheckInProgress
    // Once set by a report tap, it shows the preparing overlay and disables the diagnosis and
    // clear actions.
    var isPrepareReportRunning by remember { mutableStateOf(false) }
    // Raised when Report is tapped without a usable result, and lowered 1.8 seconds later by
    // clearReportBlockedAfterDelay.
    val reportBlockedByDiagnosis = remember { mutableStateOf(false) }
    var isEcuDataStillReading by reportBlockedByDiagnosis
    var isClearConfirmDialogVisible by remember { mutableStateOf(false) }
    // Starts with the analyzing text. The holder is passed to runClearAndRecheck, which rewrites
    // it step by step.
    val statusText = remember { mutableStateOf(diagnosisAnalyzingText) }
    var diagnosisStatusText by statusText
    // The start time and the mode label both feed UsbDiagnosisProgressBar. Each run resets the
    // start time, so elapsed time counts from that run. The label decides the expected duration.
    var progressStartedAtMillis by remember { mutableStateOf(0L) }
    var progressModeLabel by remember { mutableStateOf("") }
    // One random id per screen instance, kept across recompositions. It is the upload session id
    // for every run on this visit and is also passed to the manufacturer lookup on each
    // completion.
    val runId = remember { UUID.randomUUID().toString() }

    // Clears the old result so the progress view appears while the quick read runs. saveAsFirst is
    // true only for the automatic run from the LaunchedEffect.
    suspend fun runQuickDiagnosis(startedEventText: String, saveAsFirst: Boolean) {
        isDiagnosisRunning = true
        diagnosisResult = null
        diagnosisStatusText = diagnosisAnalyzingText
        progressStartedAtMillis = System.currentTimeMillis()
        progressModeLabel = context.getString(R.string.diagnosis_quick_mode_label)
        ManufacturerLookupCoordinator.onDiagnosisTaskStarted()
        DiagnosticSessionStore.addEvent(startedEventText)

        // The runtime flag is set inside the IO block and reset in finally, so it returns to false
        // even if the manager throws. Other checks on this screen read it to decide whether
        // actions are allowed.
        val result = withContext(Dispatchers.IO) {
            ObdRuntimeSession.diagnosisRunning = true
            try {
                GenericObdDiagnosticManager(context).runQuickDiagnosis()
            } finally {
                ObdRuntimeSession.diagnosisRunning = false
            }
        }

        diagnosisResult = result

        // Only the automatic first run stores its result as the first diagnosis. That stored value
        // is what gets reused on re-entry and what the report check requires.
        if (saveAsFirst && result.success) {
            DiagnosticSessionStore.saveFirstDiagnosis(result)
        }
        // After a successful quick read, the button offers a full diagnosis next.
        if (result.success) {
            isFullMode = true
        }

        // Success shows the done text. A null or blank error shows the generic failed text, and
        // any other error is shown as it stands. For example, success false with errorMessage ""
        // gives diagnosisFailedText.
        diagnosisStatusText = when {
            result.success -> diagnosisDoneText
            result.errorMessage.isNullOrBlank() -> diagnosisFailedText
            else -> result.errorMessage
        }

        DiagnosticSessionStore.addEvent(diagnosisStatusText)

        // The raw-log event name and message are fixed English literals, independent of the UI
        // locale, unlike the status text above.
        val eventName = if (result.success) {
            "QUICK_DIAGNOSIS_FINISHED"
        } else {
            "QUICK_DIAGNOSIS_FAILED"
        }

        val message = if (result.success) {
            "Quick diagnosis completed"
        } else {
            result.errorMessage.ifBlank { "Quick diagnosis failed" }
        }

        DiagnosticRawLogger.logEvent(
            event = eventName,
            message = message
        )

        // The upload is requested after logEvent, so the finish or fail event is written before
        // it.
        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = "QUICK_DIAGNOSIS",
            uploadSessionId = runId
        )
        // Called last, with the same runId used for the upload.
        ManufacturerLookupCoordinator.onDiagnosisTaskCompleted(context, runId)

        isDiagnosisRunning = false
    }


    // Unlike the other two runs, it leaves diagnosisResult in place. The result view therefore
    // stays visible and shows DiagnosisRunningStatus during the read. It returns the result so
    // runClearAndRecheck can work out which codes remain.
    suspend fun runDtcOnlyDiagnosis(startedEventText: String): GenericObdDiagnosticResult {
        isDiagnosisRunning = true
        // The status shows the caller's started text rather than the analyzing text.
        diagnosisStatusText = startedEventText
        progressStartedAtMillis = System.currentTimeMillis()
        progressModeLabel = context.getString(R.string.diagnosis_dtc_mode_label)
        ManufacturerLookupCoordinator.onDiagnosisTaskStarted()
        DiagnosticSessionStore.addEvent(startedEventText)
        DiagnosticRawLogger.logEvent("DTC_ONLY_DIAGNOSIS_STARTED", startedEventText)

        val result = withContext(Dispatchers.IO) {
            ObdRuntimeSession.diagnosisRunning = true
            try {
                GenericObdDiagnosticManager(context).runDtcOnlyDiagnosis()
            } finally {
                ObdRuntimeSession.diagnosisRunning = false
            }
        }

        diagnosisResult = result
        // On success the result goes to applyDtcRefreshResult, not saveFirstDiagnosis, so this
        // call does not replace the stored first diagnosis.
        if (result.success) {
            DiagnosticSessionStore.applyDtcRefreshResult(result)
        }
        // A failed run with a blank error message falls back to the generic failed text.
        diagnosisStatusText = if (result.success) {
            diagnosisDoneText
        } else {
            result.errorMessage.ifBlank { diagnosisFailedText }
        }
        DiagnosticSessionStore.addEvent(diagnosisStatusText)
        DiagnosticRawLogger.logEvent(
            event = if (result.success) "DTC_ONLY_DIAGNOSIS_FINISHED" else "DTC_ONLY_DIAGNOSIS_FAILED",
            message = if (result.success) "DTC-only diagnosis completed" else result.errorMessage.ifBlank { "DTC-only diagnosis failed" }
        )

        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = "DTC_DIAGNOSIS",
            uploadSessionId = runId
        )
        ManufacturerLookupCoordinator.onDiagnosisTaskCompleted(context, runId)
        isDiagnosisRunning = false
        return result
    }

    // Clears the result so the progress view appears. The full-mode label makes the progress bar
    // expect 45 seconds instead of 8.
    suspend fun runFullDiagnosis(startedEventText: String) {
        isDiagnosisRunning = true
        diagnosisResult = null
        diagnosisStatusText = diagnosisAnalyzingText
        progressStartedAtMillis = System.currentTimeMillis()
        progressModeLabel = context.getString(R.string.diagnosis_full_mode_label)
        ManufacturerLookupCoordinator.onDiagnosisTaskStarted()
        DiagnosticSessionStore.addEvent(startedEventText)

        val result = withContext(Dispatchers.IO) {
            ObdRuntimeSession.diagnosisRunning = true
            try {
                GenericObdDiagnosticManager(context).runFullDiagnosis()
            } finally {
                ObdRuntimeSession.diagnosisRunning = false
            }
        }

        diagnosisResult = result
        // A successful full run is stored as the first full diagnosis, which the initial load
        // prefers for display, and the button switches back to DTC-only. On failure isFullMode
        // stays true, so the button still offers the full run.
        if (result.success) {
            DiagnosticSessionStore.saveFirstFullDiagnosis(result)
            isFullMode = false
        }
        diagnosisStatusText = if (result.success) {
            diagnosisDoneText
        } else {
            result.errorMessage.ifBlank { diagnosisFailedText }
        }
        DiagnosticSessionStore.addEvent(diagnosisStatusText)
        DiagnosticRawLogger.logEvent(
            event = if (result.success) "FULL_DIAGNOSIS_FINISHED" else "FULL_DIAGNOSIS_FAILED",
            message = if (result.success) "Full diagnosis completed" else result.errorMessage.ifBlank { "Full diagnosis failed" }
        )

        CoodiagDiagnosticLogUploader.uploadCurrentLog(
            context = context,
            reason = "FULL_DIAGNOSIS",
            uploadSessionId = runId
        )
        ManufacturerLookupCoordinator.onDiagnosisTaskCompleted(context, runId)
        isDiagnosisRunning = false
    }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        val requestedTransport = ObdRuntimeSession.currentTransportKey()
        val storedTransport = DiagnosticSessionStore.diagnosisTransportKey
        // The store is cleared only when a stored key exists, a transport is active ("NONE" is
        // skipped), and the two keys differ. Having no active transport keeps the stored result.
        if (storedTransport.isNotBlank() && requestedTransport != "NONE" && storedTransport != requestedTransport) {
            // A stored diagnosis from another transport is discarded.
            DiagnosticSessionStore.clear()
        }

        // Read after the possible clear, so a discarded result is not reused.
        val firstDiagnosis = DiagnosticSessionStore.firstDiagnosisResult

        if (firstDiagnosis != null) {
            val firstFullDiagnosis = DiagnosticSessionStore.firstFullDiagnosisResult
            // A stored full result is shown in preference to the quick one. The button offers the
            // full run only while no full diagnosis is stored. Setting the running flag to false
            // ends the initial busy state.
            diagnosisResult = firstFullDiagnosis ?: firstDiagnosis
            diagnosisStatusText = diagnosisDoneText
            isFullMode = firstFullDiagnosis == null
            isDiagnosisRunning = false
        } else {
            // Runs in the effect's coroutine, so it is cancelled if the screen leaves composition
            // before it finishes.
            runQuickDiagnosis(context.getString(R.string.diagnosis_quick_started), true)
        }
    }

    // Shown only after the Clear codes action is tapped while no run is active.
    if (isClearConfirmDialogVisible) {
        AlertDialog(
            onDismissRequest = {
                isClearConfirmDialogVisible = false
            },
            title = `ComposableSingletons$DiagnosisScreenKt`.INSTANCE.`getLambda$479938052$app`() as @Composable () -> Unit,
            text = `ComposableSingletons$DiagnosisScreenKt`.INSTANCE.`getLambda$401947781$app`() as @Composable () -> Unit,
            confirmButton = {
                TextButton(
                    onClick = {
                        isClearConfirmDialogVisible = false
                        scope.launch {
                            // Mode 04, then a DTC-only read that reports what remains. The overlay
                            // and the back lock are released in its finally, even if it throws or
                            // the scope is cancelled.
                            runClearAndRecheck(
                                context = context,
                                clearRecheckInProgress = clearRecheckInProgress,
                                loading = loading,
                                statusText = statusText,
                                runDtcOnlyDiagnosis = { startedText -> runDtcOnlyDiagnosis(startedText) },
                                nextDiagnosisRunsFullRef = nextDiagnosisRunsFull,
                            )
                        }
                    },
                    content = { `ComposableSingletons$DiagnosisScreenKt`.INSTANCE.`getLambda$_1454056451$app`().invoke(this, currentComposer, 0) }
                )
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        DiagnosticSessionStore.addEvent(context.getString(R.string.diagnosis_clear_cancelled))
                        isClearConfirmDialogVisible = false
                    },
                    content = { `ComposableSingletons$DiagnosisScreenKt`.INSTANCE.`getLambda$_1610036993$app`().invoke(this, currentComposer, 0) }
                )
            }
        )
    }

    // Back navigation is swallowed while the clear/recheck run is active.
    BackHandler(enabled = isDtcRefreshRunning) {
    }

    // Children stack in order, so the overlays declared last draw over the bars and the column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.TopStart
    ) {
        // The top bar is 48dp tall. The 78dp spacer in the column below starts the title beneath
        // it.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(48.dp)
                .background(VespaBlue)
        )

        // The bottom bar is 48dp tall. The 72dp spacer at the end of the column keeps the last
        // divider above it.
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
            Spacer(modifier = Modifier.height(78.dp))

            Text(
                text = stringResource(R.string.diagnosis_title),
                color = TextBlack,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFont
            )

            Spacer(modifier = Modifier.height(8.dp))

            // Grey while running, red when the last result failed, and green otherwise, including
            // the idle case with no result.
            Text(
                text = diagnosisStatusText,
                color = if (isDiagnosisRunning) TextGrey else if (diagnosisResult?.success == false) ErrorRed else SuccessGreen,
                fontSize = 12.sp,
                fontFamily = AppFont
            )

            Spacer(modifier = Modifier.height(28.dp))

            // weight(1f) gives this area the leftover height, so only the results scroll and the
            // action rows stay pinned below.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Copied into a local value so the null and success checks smart-cast.
                val result = diagnosisResult

                // The result is null during a quick or full run, since both reset it before
                // starting.
                if (result == null) {
                    DiagnosisProgressContent(
                        startedAtMillis = progressStartedAtMillis,
                        modeLabel = progressModeLabel
                    )
                } else if (!result.success) {
                    // The manager's error is shown, with a fixed fallback when it is blank.
                    Text(
                        text = result.errorMessage.ifBlank {
                            stringResource(R.string.diagnosis_not_possible)
                        },
                        color = ErrorRed,
                        fontSize = 15.sp,
                        fontFamily = AppFont
                    )
                } else {
                    DiagnosisResultContent(
                        result = result,
                        isRunning = isDiagnosisRunning,
                        statusText = diagnosisStatusText,
                        progressStartedAtMillis = progressStartedAtMillis,
                        progressModeLabel = progressModeLabel
                    )
                }

                Spacer(modifier = Modifier.height(24.dp))
            }

            DividerLine()

            // Enables both the diagnosis and the clear actions. The runtime flag also counts,
            // because clearDiagnosticCodesWhileRunning raises it while a clear is in progress.
            val isActionAllowed = !isDiagnosisRunning &&
                    !ObdRuntimeSession.diagnosisRunning &&
                    !isPrepareReportRunning
            val diagnosisActionText = if (isFullMode) {
                stringResource(R.string.diagnosis_full_button)
            } else {
                stringResource(R.string.diagnosis_button)
            }

            DiagnosisClearRow(
                isDiagnosisButtonEnabled = isActionAllowed,
                diagnosisButtonText = diagnosisActionText,
                onDiagnosis = {
                    if (!isDiagnosisRunning && !ObdRuntimeSession.diagnosisRunning) {
                        scope.launch {
                            // The status is set before launching so it changes at once.
                            // runFullDiagnosis immediately replaces it with the analyzing text,
                            // while the DTC-only run keeps this same "started" text.
                            if (isFullMode) {
                                val modeLabel = context.getString(R.string.diagnosis_full_mode_label)
                                diagnosisStatusText = "$modeLabel started"
                                runFullDiagnosis("$modeLabel started")
                            } else {
                                val modeLabel = context.getString(R.string.diagnosis_dtc_mode_label)
                                diagnosisStatusText = "$modeLabel started"
                                runDtcOnlyDiagnosis("$modeLabel started")
                            }
                        }
                    }
                },
                onClearCodes = {
                    if (!isDiagnosisRunning && !ObdRuntimeSession.diagnosisRunning) {
                        isClearConfirmDialogVisible = true
                    }
                }
            )

            DividerLine()

            TextActionButton(
                text = stringResource(R.string.menu_report),
                onClick = {
                    // The report needs a finished, successful first diagnosis; otherwise a notice is shown.
                    val isReportReady = !isDiagnosisRunning &&
                            !ObdRuntimeSession.diagnosisRunning &&
                            diagnosisResult?.success == true &&
                            DiagnosticSessionStore.firstDiagnosisResult != null
                    if (!isPrepareReportRunning && !isEcuDataStillReading) {
                        // When the report is not ready, the notice overlay shows for 1.8 seconds.
                        // The outer check ignores repeat taps during that window.
                        if (!isReportReady) {
                            // Shows the notice overlay. The outer check ignores repeat taps until
                            // the delayed reset below lowers the flag.
                            isEcuDataStillReading = true
                            scope.launch {
                                clearReportBlockedAfterDelay(reportBlockedByDiagnosis)
                            }
                        } else {
                            // Set before launching, so the preparing overlay covers the 350 ms
                            // wait in openReport and repeat taps are ignored.
                            isPrepareReportRunning = true
                            scope.launch {
                                openReport(context, onOpenReport)
                            }
                        }
                    }
                }
            )

            DividerLine()

            TextActionButton(
                text = stringResource(R.string.back),
                onClick = {
                    if (!isDtcRefreshRunning) {
                        // The back event is recorded before navigation, so it is stored even if
                        // the screen then leaves.
                        DiagnosticSessionStore.addEvent(context.getString(R.string.diagnosis_back_event))
                        onBack()
                    }
                }
            )

            DividerLine()

            Spacer(modifier = Modifier.height(72.dp))
        }

        when {
            // The first matching branch wins, so the clear overlay hides the preparing overlay if
            // both flags are set.
            isDtcRefreshRunning -> {
                BlockingWorkOverlay(
                    text = stringResource(R.string.diagnosis_clear_recheck_running)
                )
            }
            isPrepareReportRunning -> {
                BlockingWorkOverlay(
                    text = stringResource(R.string.report_prepare_running)
                )
            }
        }

        // Drawn after the when block, so it sits on top. It is suppressed while the clear overlay
        // is shown.
        if (isEcuDataStillReading && !isDtcRefreshRunning) {
            BlockingWorkOverlay(
                text = stringResource(R.string.diagnosis_ecu_data_still_reading)
            )
        }
    }
}

/**
 * tick starts at 0 and rises once every 2 seconds. The progress view is created anew whenever the
 * result becomes null, so each quick or full run restarts the count.
 */
@Composable
private fun DiagnosisProgressContent(
    startedAtMillis: Long,
    modeLabel: String
) {
    var tick by remember { mutableStateOf(0) }

    LaunchedEffect(Unit) {
        while (true) {
            delay(2000L)
            tick += 1
        }
    }

    // The dots cycle every 8 seconds. For example, tick 5 gives 5 % 4 = 1, which is ".".
    val dots = when (tick % 4) {
        0 -> ""
        1 -> "."
        2 -> ".."
        else -> "..."
    }

    // One step is revealed per tick. For example, after 10 seconds tick is 5 and five lines show;
    // from tick 6 all six show.
    val visibleSteps = listOf(
        stringResource(R.string.diagnosis_progress_step_adapter),
        stringResource(R.string.diagnosis_progress_step_mode09),
        stringResource(R.string.diagnosis_progress_step_profile),
        stringResource(R.string.diagnosis_progress_step_dtc),
        stringResource(R.string.diagnosis_progress_step_special),
        stringResource(R.string.diagnosis_progress_step_report)
    ).take(minOf(tick, 6))

    val context = LocalContext.current
    val activeProfile = com.dradavia.coodiag.core.session.DiagnosticSessionStore.currentProfileMatchForActiveConnection()
    val vehicleInfo = com.dradavia.coodiag.core.session.DiagnosticSessionStore.firstFullDiagnosisResult?.vehicleInfo
        ?: com.dradavia.coodiag.core.session.DiagnosticSessionStore.firstDiagnosisResult?.vehicleInfo
    // A brand is looked up only when the active connection has a profile match and a stored VIN
    // has at least the three characters of a world manufacturer identifier. The full result's
    // vehicle info is preferred over the quick one.
    val detectedBrand = activeProfile
        ?.let { vehicleInfo }
        ?.vin
        ?.takeIf { it.length >= 3 }
        ?.let { vin ->
            com.dradavia.coodiag.core.vehicle.WmiDatabase.findDiagnosisGreetingBrand(context, vin)
        }

    // Brand texts show while tick is 4 to 6, which is from 8 seconds until tick 7 at 14 seconds.
    // One specific brand value gets its own two-line text, and any other brand gets a generic line
    // with its name.
    val showKtmMessage = detectedBrand == "KTM" && tick in 4..6
    val showBrandMessage = detectedBrand != null && detectedBrand != "KTM" && tick in 4..6
    // The progress bar appears once the later phases are reached (earlier when a brand is known).
    val showUsbProgress = tick >= 6 || (detectedBrand != null && tick >= 4)

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = stringResource(R.string.diagnosis_progress_waiting, dots),
            color = TextGrey,
            fontSize = 16.sp,
            fontFamily = AppFont
        )

        Spacer(modifier = Modifier.height(20.dp))

        visibleSteps.forEach { step ->
            Text(
                text = step,
                color = TextGrey,
                fontSize = 13.sp,
                fontFamily = AppFont,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(8.dp))
        }

        if (showKtmMessage) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.diagnosis_progress_ktm_line_1),
                color = VespaBlue,
                fontSize = 13.sp,
                fontFamily = AppFont,
                lineHeight = 18.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.diagnosis_progress_ktm_line_2),
                color = VespaBlue,
                fontSize = 13.sp,
                fontFamily = AppFont,
                lineHeight = 18.sp
            )
        }

        if (showBrandMessage) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = stringResource(R.string.diagnosis_progress_brand_detected, detectedBrand ?: ""),
                color = VespaBlue,
                fontSize = 13.sp,
                fontFamily = AppFont,
                lineHeight = 18.sp
            )
        }

        if (showUsbProgress) {
            // The gap is wider when a brand text sits directly above the bar.
            Spacer(modifier = Modifier.height(if (showKtmMessage || showBrandMessage) 10.dp else 4.dp))
            UsbDiagnosisProgressBar(
                startedAtMillis = startedAtMillis,
                modeLabel = modeLabel
            )
        }
    }
}

/**
 * Shows the three code lists, with sections for empty lists omitted. While a run is active, which
 * is the DTC-only case because it keeps the old result, a progress status replaces the report
 * hint.
 */
@Composable
private fun DiagnosisResultContent(
    result: GenericObdDiagnosticResult,
    isRunning: Boolean,
    statusText: String,
    progressStartedAtMillis: Long,
    progressModeLabel: String
) {
    // The green "no codes" text shows only when all three lists are empty.
    val hasAnyDiagnosisCode = result.storedDtcs.isNotEmpty() ||
            result.pendingDtcs.isNotEmpty() ||
            result.permanentDtcs.isNotEmpty()

    if (!hasAnyDiagnosisCode) {
        Text(
            text = stringResource(R.string.diagnosis_no_dtcs),
            color = SuccessGreen,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFont
        )

        Spacer(modifier = Modifier.height(22.dp))
    } else {
        DtcSection(
            title = stringResource(R.string.diagnosis_stored_faults),
            codes = result.storedDtcs
        )

        DtcSection(
            title = stringResource(R.string.diagnosis_pending_faults),
            codes = result.pendingDtcs
        )

        DtcSection(
            title = stringResource(R.string.diagnosis_permanent_faults),
            codes = result.permanentDtcs
        )
    }

    Spacer(modifier = Modifier.height(18.dp))

    if (isRunning) {
        DiagnosisRunningStatus(
            statusText = statusText,
            startedAtMillis = progressStartedAtMillis,
            modeLabel = progressModeLabel
        )
    } else {
        DiagnosisReportHint()
    }
}

/**
 * Shows the live status text above the same progress bar that the progress view uses.
 */
@Composable
private fun DiagnosisRunningStatus(
    statusText: String,
    startedAtMillis: Long,
    modeLabel: String
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        DividerLine()

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = statusText,
            color = TextGrey,
            fontSize = 13.sp,
            fontFamily = AppFont,
            lineHeight = 18.sp
        )

        Spacer(modifier = Modifier.height(8.dp))

        UsbDiagnosisProgressBar(
            startedAtMillis = startedAtMillis,
            modeLabel = modeLabel
        )
    }
}

@Composable
private fun DiagnosisReportHint() {
    Text(
        text = stringResource(R.string.diagnosis_report_hint),
        color = TextGrey,
        fontSize = 14.sp,
        fontFamily = AppFont,
        lineHeight = 19.sp
    )
}

/**
 * Shows only a short closing text when neither USB nor another diagnostic transport is open.
 * Otherwise it shows an estimated progress bar with the elapsed time.
 */
@Composable
private fun UsbDiagnosisProgressBar(
    startedAtMillis: Long,
    modeLabel: String
) {
    if (!ObdRuntimeSession.usbConnected &&
        !ObdRuntimeSession.hasOpenDiagnosticTransport()
    ) {
        Text(
            text = stringResource(R.string.diagnosis_progress_almost_done),
            color = TextGrey,
            fontSize = 13.sp,
            fontFamily = AppFont,
            lineHeight = 18.sp
        )
        return
    }

    // Refreshed every half second so the elapsed time keeps moving.
    val nowMillis = remember { mutableStateOf(System.currentTimeMillis()) }

    // Keyed on the start time, so the half-second ticker restarts when a new run begins.
    LaunchedEffect(startedAtMillis) {
        while (true) {
            delay(500L)
            nowMillis.value = System.currentTimeMillis()
        }
    }

    // Negative differences are clamped to 0 before dividing. For example, 23,400 ms elapsed gives
    // 23 seconds.
    val elapsedSeconds = ((nowMillis.value - startedAtMillis).coerceAtLeast(0L) / 1000L).toInt()
    // The mode is inferred from the label prefix "Full" or "Voll", ignoring case. Any other label,
    // including the DTC and quick labels, uses the 8-second estimate.
    val isFullMode = modeLabel.startsWith("Full", ignoreCase = true) ||
        modeLabel.startsWith("Voll", ignoreCase = true)
    val expectedSeconds = if (isFullMode) 45f else 8f
    // The bar is clamped between 5% and 95%, so it never looks empty or finished. For example, DTC
    // mode at 4 seconds gives 0.5, full mode at 9 seconds gives 0.2, and DTC mode at 20 seconds
    // stays at 0.95.
    val progress = (elapsedSeconds.toFloat() / expectedSeconds)
        .coerceIn(0.05f, 0.95f)

    val minutes = elapsedSeconds / 60
    val seconds = elapsedSeconds % 60
    // Minutes and seconds are zero-padded. For example, 75 seconds gives "01:15".
    val timeText = "%02d:%02d".format(minutes, seconds)
    // A blank mode label falls back to the generic USB label.
    val displayModeLabel = modeLabel.ifBlank {
        stringResource(R.string.diagnosis_usb_mode_label)
    }

    Text(
        text = stringResource(R.string.diagnosis_usb_progress_title, displayModeLabel),
        color = TextGrey,
        fontSize = 13.sp,
        fontFamily = AppFont,
        lineHeight = 18.sp
    )

    Spacer(modifier = Modifier.height(8.dp))

    LinearProgressIndicator(
        progress = { progress },
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp),
        color = VespaBlue,
        trackColor = LineGrey
    )

    Spacer(modifier = Modifier.height(8.dp))

    Text(
        text = stringResource(R.string.diagnosis_usb_progress_elapsed, timeText),
        color = TextGrey,
        fontSize = 12.sp,
        fontFamily = AppFont,
        lineHeight = 17.sp
    )

    Text(
        text = stringResource(R.string.diagnosis_usb_progress_background),
        color = TextGrey,
        fontSize = 12.sp,
        fontFamily = AppFont,
        lineHeight = 17.sp
    )
}

/**
 * The scrim fills the parent. Its empty clickable consumes taps, so nothing underneath reacts
 * while the overlay is shown.
 */
@Composable
private fun BlockingWorkOverlay(
    text: String
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ModalScrim)
            .clickable { },
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .wrapContentSize()
                .background(Color.White, RoundedCornerShape(14.dp))
                .padding(horizontal = 24.dp, vertical = 22.dp)
        ) {
            CircularProgressIndicator(
                color = VespaBlue,
                strokeWidth = 3.dp
            )

            Spacer(modifier = Modifier.height(16.dp))

            Text(
                text = text,
                color = TextBlack,
                fontSize = 15.sp,
                fontFamily = AppFont,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center
            )
        }
    }
}

@Composable
private fun DtcSection(
    title: String,
    codes: List<String>
) {
    // An empty list renders nothing, not even the title or the trailing spacer.
    if (codes.isEmpty()) return

    Text(
        text = title,
        color = TextBlack,
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AppFont
    )

    Spacer(modifier = Modifier.height(10.dp))

    codes.forEach { code ->
        DtcRow(code = code)
        DividerLine()
    }

    Spacer(modifier = Modifier.height(22.dp))
}

/**
 * Shows one code with a headline and an optional description from DtcResolver, in English when the
 * first configured locale is "en" and in German otherwise.
 */
@Composable
private fun DtcRow(
    code: String
) {
    val context = LocalContext.current

    val isEnglish = context.resources.configuration.locales[0].language == "en"
    val definition = DtcResolver.resolve(context, code)

    val headline = if (isEnglish) {
        // The preferred language is tried first, then the other language, then the code itself.
        // For example, with an English locale, a blank nameEn and a nameDe of "X", the headline is
        // "X".
        definition.nameEn.takeIf { it.isNotBlank() } ?: definition.nameDe.ifBlank { code }
    } else {
        definition.nameDe.takeIf { it.isNotBlank() } ?: definition.nameEn.ifBlank { code }
    }

    // Unlike the headline, the description never falls back to the code. When both languages are
    // blank or null, the block below is skipped.
    val description = if (isEnglish) {
        definition.descriptionEn.takeIf { it.isNotBlank() } ?: definition.descriptionDe
    } else {
        definition.descriptionDe.takeIf { it.isNotBlank() } ?: definition.descriptionEn
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .padding(vertical = 8.dp)
    ) {
        Text(
            text = code,
            color = ErrorRed,
            fontSize = 19.sp,
            fontFamily = AppFont,
            fontWeight = FontWeight.Bold
        )

        Text(
            text = headline,
            color = TextBlack,
            fontSize = 14.sp,
            fontFamily = AppFont,
            lineHeight = 18.sp
        )

        if (!description.isNullOrBlank()) {
            Spacer(modifier = Modifier.height(3.dp))

            Text(
                text = description,
                color = TextGrey,
                fontSize = 12.sp,
                fontFamily = AppFont,
                lineHeight = 16.sp
            )
        }
    }
}

/**
 * Both halves share one enabled flag. When it is false, both texts turn grey and their clicks are
 * ignored.
 */
@Composable
private fun DiagnosisClearRow(
    isDiagnosisButtonEnabled: Boolean,
    diagnosisButtonText: String,
    onDiagnosis: () -> Unit,
    onClearCodes: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // fillMaxHeight before clickable makes the whole 64dp half tappable, and wrapContentHeight
        // after it centres the text vertically inside that area.
        Text(
            text = diagnosisButtonText,
            color = if (isDiagnosisButtonEnabled) TextBlack else TextGrey,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFont,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(enabled = isDiagnosisButtonEnabled) {
                    onDiagnosis()
                }
                .wrapContentHeight()
        )

        // A 1dp vertical line separates the two halves.
        Box(
            modifier = Modifier
                .width(1.dp)
                .fillMaxHeight()
                .background(LineGrey)
        )

        Text(
            text = stringResource(R.string.diagnosis_clear_codes),
            color = if (isDiagnosisButtonEnabled) VespaBlue else TextGrey,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = AppFont,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .clickable(enabled = isDiagnosisButtonEnabled) {
                    onClearCodes()
                }
                .wrapContentHeight()
        )
    }
}

/**
 * A full-width, 64dp-high tap target, with the text centred the same way as in DiagnosisClearRow.
 */
@Composable
private fun TextActionButton(
    text: String,
    onClick: () -> Unit
) {
    Text(
        text = text,
        color = TextBlack,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = AppFont,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .clickable {
                onClick()
            }
            .wrapContentHeight()
    )
}

@Composable
private fun DividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LineGrey)
    )
}


/**
 * Raises the runtime flag around the clear command and always resets it in finally. The manager's
 * Boolean is passed back, and runClearAndRecheck treats it as whether the clear was confirmed.
 */
private suspend fun clearDiagnosticCodesWhileRunning(
    context: Context,
): Boolean {
    ObdRuntimeSession.diagnosisRunning = true

    return try {
        val manager = GenericObdDiagnosticManager(
            context = context,
        )

        manager.clearDiagnosticCodes()
    } finally {
        ObdRuntimeSession.diagnosisRunning = false
    }
}

/**
 * Top-level, so it writes screen state through the passed holders. runDtcOnlyDiagnosis sets the
 * same loading state to false when it returns, so the overlay stays up only through
 * clearRecheckInProgress until finally.
 */
private suspend fun runClearAndRecheck(
    context: Context,
    clearRecheckInProgress: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    runDtcOnlyDiagnosis: suspend (String) -> GenericObdDiagnosticResult,
    nextDiagnosisRunsFullRef: MutableState<Boolean>,
) {
    // Both flags are raised before the try, so the finally block always lowers what was raised.
    setClearRecheckInProgress(clearRecheckInProgressRef = clearRecheckInProgress, value = true)
    setLoading(loadingRef = loading, value = true)
    setStatusText(
        statusTextRef = statusText,
        value = context.getString(R.string.diagnosis_clear_running),
    )

    try {
        DiagnosticSessionStore.addEvent(
            context.getString(R.string.diagnosis_clear_confirmed),
        )

        val clearResult = withContext(Dispatchers.IO) {
            clearDiagnosticCodesWhileRunning(
                context = context,
            )
        }

        val clearCommandWasConfirmed = clearResult

        // On an unconfirmed clear, only the event is recorded. The status keeps the "clear
        // running" text until the follow-up read replaces it.
        if (clearCommandWasConfirmed) {
            val clearSuccessText = context.getString(
                R.string.diagnosis_clear_command_success,
            )

            setStatusText(
                statusTextRef = statusText,
                value = clearSuccessText,
            )

            DiagnosticSessionStore.addEvent(
                clearSuccessText,
            )
        } else {
            DiagnosticSessionStore.addEvent(
                context.getString(R.string.diagnosis_clear_failed),
            )
        }

        val clearFollowUpDiagnosisText = context.getString(
            R.string.diagnosis_after_clear_started,
        )

        // The recheck runs even when the clear was not confirmed, so the status can still report
        // what the ECU returns.
        val clearFollowUpResult = runDtcOnlyDiagnosis(clearFollowUpDiagnosisText)

        // Combines the three code lists with profile codes taken from the special values,
        // upper-cases them with Locale.ROOT, and drops duplicates in first-seen order. For
        // example, stored ["p0300"], pending ["P0300"] and a profile code "P1234" give ["P0300",
        // "P1234"].
        val remainingCodes = if (clearFollowUpResult.success) {
            buildList {
                addAll(clearFollowUpResult.storedDtcs)
                addAll(clearFollowUpResult.pendingDtcs)
                addAll(clearFollowUpResult.permanentDtcs)

                addAll(
                    ProfileDtcSummaryExtractor.activeProfileDtcs(
                        specialValues = clearFollowUpResult.ecuSpecialValues,
                        identifiableDtcs = (clearFollowUpResult.storedDtcs +
                            clearFollowUpResult.pendingDtcs +
                            clearFollowUpResult.permanentDtcs).toSet(),
                    ).map { entry -> entry.code },
                )
            }.map { code ->
                code.uppercase(Locale.ROOT)
            }.toSet().toList()
        } else {
            emptyList()
        }

        // Checked in order: a failed recheck first, then an unconfirmed clear even if nothing
        // remains, then clean, one code, or many. For example, a confirmed clear with remaining
        // [A, B] gives the many-codes text with 2 and "A, B".
        val recheckStatusText = when {
            !clearFollowUpResult.success -> {
                context.getString(R.string.diagnosis_clear_recheck_failed)
            }

            !clearCommandWasConfirmed -> {
                context.getString(R.string.diagnosis_clear_recheck_command_unconfirmed)
            }

            remainingCodes.isEmpty() -> {
                context.getString(R.string.diagnosis_clear_recheck_clean)
            }

            remainingCodes.size == 1 -> {
                context.getString(
                    R.string.diagnosis_clear_recheck_remaining_one,
                    remainingCodes.single(),
                )
            }

            else -> {
                context.getString(
                    R.string.diagnosis_clear_recheck_remaining_many,
                    remainingCodes.size,
                    remainingCodes.joinToString(prefix = "", postfix = "", separator = ", "),
                )
            }
        }

        setStatusText(
            statusTextRef = statusText,
            value = recheckStatusText,
        )

        DiagnosticSessionStore.addEvent(
            recheckStatusText,
        )

        DiagnosticRawLogger.logEvent(
            event = "DTC_CLEAR_VERIFICATION_FINISHED",
            message = recheckStatusText,
        )

        // Reached only when no exception occurred. After it, the diagnosis button starts a
        // DTC-only read.
        setNextDiagnosisRunsFull(
            nextDiagnosisRunsFullRef = nextDiagnosisRunsFullRef,
            value = false,
        )
    } finally {
        // Runs even when the clear or the recheck throws or is cancelled.
        setClearRecheckInProgress(clearRecheckInProgressRef = clearRecheckInProgress, value = false)
        setLoading(loadingRef = loading, value = false)
    }
}

/**
 * Records the event, waits 350 ms while the preparing overlay is visible, then navigates. If the
 * scope is cancelled during the wait, onReportClick is never called.
 */
private suspend fun openReport(
    context: Context,
    onReportClick: () -> Unit,
) {
    DiagnosticSessionStore.addEvent(
        context.getString(R.string.diagnosis_report_opened),
    )

    delay(350)
    onReportClick()
}

/**
 * Lowers the report notice flag after 1.8 seconds, which ends the overlay and lets the Report
 * button react again.
 */
private suspend fun clearReportBlockedAfterDelay(
    reportBlockedByDiagnosisRef: MutableState<Boolean>,
) {
    delay(1_800)
    setReportBlockedByDiagnosis(
        reportBlockedByDiagnosisRef = reportBlockedByDiagnosisRef,
        value = false,
    )
}

/**
 * Writes the holder's value. The screen's delegated vars read the same MutableState objects, so
 * each write here recomposes DiagnosisScreen.
 */
private fun setClearRecheckInProgress(clearRecheckInProgressRef: MutableState<Boolean>, value: Boolean) {
    clearRecheckInProgressRef.value = value
}

private fun setLoading(loadingRef: MutableState<Boolean>, value: Boolean) {
    loadingRef.value = value
}

private fun setStatusText(statusTextRef: MutableState<String>, value: String) {
    statusTextRef.value = value
}

/**
 * Writing false makes the diagnosis button start a DTC-only read next.
 */
private fun setNextDiagnosisRunsFull(nextDiagnosisRunsFullRef: MutableState<Boolean>, value: Boolean) {
    nextDiagnosisRunsFullRef.value = value
}

/**
 * Called only from clearReportBlockedAfterDelay, once its delay has elapsed.
 */
private fun setReportBlockedByDiagnosis(reportBlockedByDiagnosisRef: MutableState<Boolean>, value: Boolean) {
    reportBlockedByDiagnosisRef.value = value
}
