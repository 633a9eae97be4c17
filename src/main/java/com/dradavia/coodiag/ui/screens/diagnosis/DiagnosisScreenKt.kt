package com.dradavia.coodiag.ui.screens.diagnosis

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dradavia.coodiag.R
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticManager
import com.dradavia.coodiag.core.diagnosis.GenericObdDiagnosticResult
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.report.ProfileDtcSummaryExtractor
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The running flag is reset in finally, so it returns to false even if the clear throws or the
 * coroutine is cancelled.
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

private suspend fun runClearAndRecheck(
    context: Context,
    clearRecheckInProgress: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    statusText: MutableState<String>,
    diagnosisDoneText: String,
    diagnosticUploadSessionId: String,
    diagnosisStartedAtMillis: MutableState<Long?>,
    diagnosisModeLabel: MutableState<String>,
    result: MutableState<GenericObdDiagnosticResult?>,
    diagnosisFailedText: String,
    nextDiagnosisRunsFullRef: MutableState<Boolean>,
) {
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

        // Only the clear itself runs on the IO dispatcher; the state writes before and after stay
        // on the caller's context.
        val clearResult = withContext(Dispatchers.IO) {
            clearDiagnosticCodesWhileRunning(
                context = context,
            )
        }

        val clearCommandWasConfirmed = clearResult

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

        val clearFollowUpResult = runDtcOnlyDiagnosis(
            context = context,
            diagnosisDoneText = diagnosisDoneText,
            diagnosticUploadSessionId = diagnosticUploadSessionId,
            loading = loading,
            statusText = statusText,
            diagnosisStartedAtMillis = diagnosisStartedAtMillis,
            diagnosisModeLabel = diagnosisModeLabel,
            result = result,
            diagnosisFailedText = diagnosisFailedText,
            diagnosisStartedText = clearFollowUpDiagnosisText,
        )

        // Codes still reported after the clear are the stored, pending and permanent codes plus
        // any active profile codes. They are uppercased with Locale.ROOT and de-duplicated in
        // first-seen order. For example, stored [P0420], pending [p0420] and permanent [] give
        // [P0420], which takes the single-code branch.
        val remainingCodes = if (clearFollowUpResult.success) {
            buildList {
                addAll(clearFollowUpResult.storedDtcs)
                addAll(clearFollowUpResult.pendingDtcs)
                addAll(clearFollowUpResult.permanentDtcs)

                addAll(
                    ProfileDtcSummaryExtractor.activeProfileDtcs(
                        responses = clearFollowUpResult.ecuSpecialValues,
                        standardDtcCodes = (clearFollowUpResult.storedDtcs +
                            clearFollowUpResult.pendingDtcs +
                            clearFollowUpResult.permanentDtcs).toSet(),
                    ).map { entry -> entry.code },
                )
            }.map { code ->
                code.uppercase(Locale.ROOT)
            }.toSet().toList()
        } else {
            // A failed recheck yields no codes, and the status comes only from the failure branch
            // below.
            emptyList()
        }

        // The order of these checks matters. A failed recheck wins first. An unconfirmed clear
        // comes next, so an empty code list after an unconfirmed clear is never reported as clean.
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
            details = recheckStatusText,
        )

        // This is reached only when the whole sequence finished without throwing, so an exception
        // leaves the full-run flag as it was.
        setNextDiagnosisRunsFull(
            nextDiagnosisRunsFullRef = nextDiagnosisRunsFullRef,
            value = false,
        )
    } finally {
        // Both flags are cleared on every exit, including exceptions and cancellation, even though
        // the follow-up diagnosis also receives the loading state.
        setClearRecheckInProgress(clearRecheckInProgressRef = clearRecheckInProgress, value = false)
        setLoading(loadingRef = loading, value = false)
    }
}

private suspend fun runFollowUpDiagnosis(
    context: Context,
    nextDiagnosisRunsFullRef: MutableState<Boolean>,
    diagnosisAnalyzingText: String,
    diagnosisDoneText: String,
    diagnosticUploadSessionId: String,
    loading: MutableState<Boolean>,
    result: MutableState<GenericObdDiagnosticResult?>,
    statusText: MutableState<String>,
    diagnosisStartedAtMillis: MutableState<Long?>,
    diagnosisModeLabel: MutableState<String>,
    diagnosisFailedText: String,
) {
    // The stored flag decides whether this run is full or quick.
    if (readNextDiagnosisRunsFull(nextDiagnosisRunsFullRef)) {
        runFullDiagnosis(
            diagnosisAnalyzingText = diagnosisAnalyzingText,
            context = context,
            diagnosisDoneText = diagnosisDoneText,
            diagnosticUploadSessionId = diagnosticUploadSessionId,
            loading = loading,
            result = result,
            statusText = statusText,
            diagnosisStartedAtMillis = diagnosisStartedAtMillis,
            diagnosisModeLabel = diagnosisModeLabel,
            nextDiagnosisRunsFullRef = nextDiagnosisRunsFullRef,
            diagnosisFailedText = diagnosisFailedText,
            diagnosisFullStartedText = context.getString(R.string.diagnosis_full_started),
        )
    } else {
        runQuickDiagnosis(
            diagnosisAnalyzingText = diagnosisAnalyzingText,
            context = context,
            diagnosisDoneText = diagnosisDoneText,
            diagnosticUploadSessionId = diagnosticUploadSessionId,
            loading = loading,
            result = result,
            statusText = statusText,
            diagnosisStartedAtMillis = diagnosisStartedAtMillis,
            diagnosisModeLabel = diagnosisModeLabel,
            nextDiagnosisRunsFullRef = nextDiagnosisRunsFullRef,
            diagnosisFailedText = diagnosisFailedText,
            diagnosisQuickStartedText = context.getString(R.string.diagnosis_manual_restart),
            shouldFollowAfterFinish = DiagnosticSessionStore.firstDiagnosisResult == null,
        )
    }
}

private suspend fun openReport(
    context: Context,
    onReportClick: () -> Unit,
) {
    DiagnosticSessionStore.addEvent(
        context.getString(R.string.diagnosis_report_opened),
    )

    // The event is recorded before the 350 ms pause, so it is logged even if the coroutine is
    // cancelled during the pause and the report never opens.
    delay(350)
    onReportClick()
}

private suspend fun clearReportBlockedAfterDelay(
    reportBlockedByDiagnosisRef: MutableState<Boolean>,
) {
    // If cancelled during the 1.8 s wait, the report stays blocked.
    delay(1_800)
    setReportBlockedByDiagnosis(
        reportBlockedByDiagnosisRef = reportBlockedByDiagnosisRef,
        value = false,
    )
}
