/*
 * Writes diagnostic traffic, task and service events and app events into one TSV file per task in
 * the app cache, each record an 11-column tab-separated line. Public methods read the volatile
 * enabled flag on the caller's thread, then queue work on one background thread, where all file
 * and recording state changes under a single lock. A recording is tied to ObdRuntimeSession's
 * connectionSessionId, opens on a task-start event, a STARTED or CONFIRMED service action or
 * startNewSession, and closes on a terminal event or state. Closed files wait in a queue for
 * captureCurrentLogSnapshot, and app events that arrive with no recording open are held for the
 * next one.
 */
package com.dradavia.coodiag.core.logging

import android.content.Context
import android.os.Build
import android.util.Log
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Background TSV logger for diagnostic traffic, task events and app events.
 *
 * Records are written one line at a time and flushed every
 * [FLUSH_LINE_INTERVAL] lines or [FLUSH_TIME_INTERVAL_MS] milliseconds. Log
 * writes are executed on a dedicated single-thread executor.
 */
object DiagnosticRawLogger {
    /**
     * Result passed to captureCurrentLogSnapshot callers: the path points either at a closed task
     * file taken from the completed queue or at a fresh copy of the live file.
     */
    data class DiagnosticLogSnapshot(
        val fileName: String,
        val filePath: String,
        val groupSessionId: String,
        val taskSessionId: String,
        val appVersion: String,
        val transport: String,
        val adapterType: String
    )

    /**
     * Everything needed to build a snapshot later, captured when a recording is finalized, because
     * the live session fields are cleared right after.
     */
    private data class CompletedLog(
        val filePath: String,
        val fileName: String,
        val groupSessionId: String,
        val taskSessionId: String,
        val appVersion: String,
        val transport: String,
        val adapterType: String
    )

    /**
     * App event whose fields are sanitized and timestamped on the caller's thread, so the
     * timestamp records when the call happened, not when the executor or a later recording wrote
     * it.
     */
    private data class BufferedAppEvent(
        val timestamp: String,
        val event: String,
        val message: String,
        val details: String
    )

    private const val TAG = "COODIAG_RAW_LOGGER"
    /**
     * A flush happens when either limit is reached, but the check runs only inside
     * writeLineLocked, so a quiet file is flushed on its next write rather than by a timer.
     */
    private const val FLUSH_LINE_INTERVAL = 50
    private const val FLUSH_TIME_INTERVAL_MS = 2_000L
    /**
     * Cap on events held while nothing is recording; the oldest are dropped first once the queue
     * is full.
     */
    private const val MAX_BUFFERED_APP_EVENTS = 100

    /**
     * Set once by initialize; with it still null no log file can be created, and
     * beginRecordingLocked then backs out of the recording.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Volatile because it is read on callers' threads to skip queuing work, while the executor
     * does the actual disabling.
     */
    @Volatile
    private var enabled: Boolean = false

    /**
     * A single worker thread runs queued tasks one at a time in submission order, so a disable
     * queued by setEnabled runs after any writes queued before it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards the writer, the recording flags, both queues and the session ids; every method with
     * the Locked suffix expects the caller to hold it.
     */
    private val lock = Any()
    /**
     * Used only while the lock is held, so its non-thread-safe formatter is reached by one thread
     * at a time.
     */
    private val fileDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
    /**
     * Also reached from caller threads through now() in logAppEvent, which is why now()
     * synchronizes on this formatter itself.
     */
    private val lineDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Null whenever no file is open; writeLineLocked silently drops lines in that state.
     */
    private var writer: OutputStreamWriter? = null
    /**
     * Volatile, as is currentFileName, because the public getters read them from any thread while
     * the executor changes them.
     */
    @Volatile
    private var currentFilePath: String = ""
    @Volatile
    private var currentFileName: String = ""
    private var currentGroupSessionId: String = ""
    private var currentTaskSessionId: String = ""
    private var recordingActive = false
    /**
     * Long.MIN_VALUE marks that no connection owns the recording; a recording counts only while
     * this equals ObdRuntimeSession.connectionSessionId.
     */
    private var recordingConnectionSessionId = Long.MIN_VALUE
    /**
     * Set when the file is created and used as the base for the elapsed-milliseconds column of
     * event, service and session-end lines.
     */
    private var sessionStartedAt: Long = 0L
    private var linesSinceFlush = 0
    private var lastFlushAtMs: Long = 0L

    /**
     * Closed task files waiting to be handed out, oldest first; captureSnapshotNow removes one per
     * call and disableLogging deletes them all.
     */
    private val completedLogs = ArrayDeque<CompletedLog>()
    private val bufferedAppEvents = ArrayDeque<BufferedAppEvent>()

    fun currentLogFilePath(): String = currentFilePath

    fun currentLogFileName(): String = currentFileName

    fun isEnabled(): Boolean = enabled

    /**
     * Keeps the application context rather than the passed one, so the logger does not pin an
     * activity for the life of the process.
     */
    fun initialize(context: Context, enabled: Boolean) {
        appContext = context.applicationContext
        setEnabled(enabled)
    }

    /**
     * Disabling also ends any recording and deletes the current and queued files on the executor;
     * enabling alone opens no file, since recording waits for a task-start event or service
     * action.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
        if (!enabled) {
            executor.execute { disableLogging() }
            Log.i(TAG, "Remote diagnostic logger disabled")
        } else {
            Log.i(TAG, "Remote diagnostic logger enabled; waiting for an explicit task")
        }
    }

    /**
     * Forces a fresh recording: an open recording on the same connection is finalized and queued
     * as superseded before the new file opens.
     */
    fun startNewSession(reason: String = "new diagnostic session") {
        if (!enabled) return
        executor.execute { startSessionNow(reason) }
    }

    private fun startSessionNow(reason: String) {
        synchronized(lock) {
            beginRecordingLocked(reason = reason, forceNewRecording = true)
        }
    }

    /**
     * Queues one identification record, an optional prediction record, one line per candidate, an
     * optional identity guard line, the decision line and decision metadata, all skipped when no
     * recording is open.
     */
    fun logProfileEvaluation(
        data: EcuIdentificationData,
        result: EcuProfileMatchResult,
        candidates: List<EcuProfileMatchResult>,
        prediction: VehicleEcuPrediction = VehicleEcuPrediction.NONE
    ) {
        if (!enabled) return
        executor.execute { logProfileEvaluationNow(data, result, candidates, prediction) }
    }

    fun logEvent(event: String, message: String = "") {
        if (!enabled) return
        executor.execute { logEventNow(event, message) }
    }

    /**
     * The event is built before queuing, so its timestamp and sanitized text reflect the call; the
     * executor then either writes it as LIVE or buffers it for the next recording.
     */
    fun logAppEvent(event: String, message: String = "", details: String = "") {
        if (!enabled) return
        val bufferedEvent = BufferedAppEvent(
            timestamp = now(),
            event = sanitize(event),
            message = sanitize(message),
            details = sanitize(details)
        )
        executor.execute {
            synchronized(lock) {
                // With no recording for the current connection the event is held; for example with
                // 100 already buffered, the oldest is removed before the new one is appended.
                if (!isRecordingForCurrentConnectionLocked()) {
                    while (bufferedAppEvents.size >= MAX_BUFFERED_APP_EVENTS) {
                        bufferedAppEvents.removeFirst()
                    }
                    bufferedAppEvents.addLast(bufferedEvent)
                    return@synchronized
                }
                // Returns at once when a writer already exists, so calling it before each write
                // costs only the check.
                ensureWriterLocked()
                writeAppEventLocked(bufferedEvent, "LIVE")
            }
        }
    }

    /**
     * Service actions can both open and close a recording: STARTED or CONFIRMED join or open one,
     * CANCELLED, FINISHED or BLOCKED end it after the line is written, and other states are logged
     * only into an open recording.
     */
    fun logServiceAction(
        family: String,
        commandName: String,
        functionName: String,
        state: String,
        positive: Boolean? = null,
        rawResponse: String = "",
        sessionId: String = ""
    ) {
        if (!enabled) return
        executor.execute {
            synchronized(lock) {
                // Trimming and upper-casing lets " started " and "STARTED" behave the same in
                // every comparison below.
                val normalizedState = state.trim().uppercase(Locale.US)
                if (normalizedState == "CONFIRMED" || normalizedState == "STARTED") {
                    // Not forced, so a service action during an already open task on the same
                    // connection is written into that task's file instead of splitting it.
                    beginRecordingLocked(
                        reason = "service:$commandName",
                        forceNewRecording = false
                    )
                } else if (!isRecordingForCurrentConnectionLocked()) {
                    return@synchronized
                }
                ensureWriterLocked()
                // An explicit positive flag wins over the phase: state "FINISHED" with
                // positive=false is written as FAILED, while positive=null writes the phase
                // itself.
                val status = when {
                    positive == true -> "POSITIVE"
                    positive == false -> "FAILED"
                    else -> normalizedState
                }
                val elapsed = (System.currentTimeMillis() - sessionStartedAt).coerceAtLeast(0L)
                writeLineLocked(
                    listOf(
                        now(),
                        "SERVICE_ACTION",
                        activeProfile(),
                        activeTransport(),
                        normalizeCommand(commandName),
                        "",
                        status,
                        "",
                        sanitize(rawResponse),
                        elapsed.toString(),
                        "family=${sanitize(family)};function_name=${sanitize(functionName)};phase=${normalizedState};session_id=${sanitize(sessionId)};group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId"
                    )
                )
                // The action line is written first so it lands inside the file being closed; the
                // reason string then decides the SESSION status, e.g. "service:X:BLOCKED" gives
                // BLOCKED.
                if (normalizedState == "CANCELLED" || normalizedState == "FINISHED" || normalizedState == "BLOCKED") {
                    finalizeRecordingLocked("service:$commandName:$normalizedState")
                }
            }
        }
    }

    /**
     * Routed through logAppEvent, so the enabled check and buffering apply to exceptions too; with
     * no message the simple class name, e.g. IllegalStateException, becomes the message.
     */
    fun logException(message: String, throwable: Throwable, context: String = "") {
        val exceptionMessage = throwable.message ?: throwable.javaClass.simpleName
        val detail = buildString {
            if (context.isNotBlank()) append("context=").append(context).append(';')
            append("exception=").append(throwable.javaClass.name).append(';')
            // Only the last 8,000 characters of the printed stack trace are kept, so the deepest
            // frames and any causes printed last survive truncation.
            append("stack=").append(
                StringWriter().also { buffer ->
                    PrintWriter(buffer).use(throwable::printStackTrace)
                }.toString().takeLast(8_000)
            )
        }
        logAppEvent(message, exceptionMessage, detail)
    }

    /**
     * The default extra text is built from the attempt argument, so callers that pass nothing
     * still record the attempt number.
     */
    fun logElm327Result(
        command: String,
        raw: String,
        decoded: String,
        positive: Boolean,
        negativeCode: String?,
        durationMs: Long,
        attempt: Int,
        status: String? = null,
        extra: String = "attempt=$attempt"
    ) {
        // Like the other traffic loggers, this writes nothing unless a recording already exists;
        // it never starts one.
        if (!enabled) return
        executor.execute {
            synchronized(lock) {
                if (!isRecordingForCurrentConnectionLocked()) return@synchronized
                ensureWriterLocked()
                writeLineLocked(
                    listOf(
                        now(),
                        "ELM327",
                        activeProfile(),
                        activeTransport(),
                        normalizeCommand(command),
                        sanitize(raw),
                        status ?: if (positive) "POSITIVE" else "FAILED_OR_NEGATIVE",
                        extractNrc(raw),
                        sanitize(if (decoded.isBlank()) negativeCode.orEmpty() else decoded),
                        durationMs.toString(),
                        sanitize(extra)
                    )
                )
            }
        }
    }

    /**
     * The transport argument names the column unless blank, in which case the connection-derived
     * name is used; extra is sanitized only by writeLineLocked.
     */
    fun logTransportResult(
        command: String,
        extra: String,
        rawResponse: String,
        positive: Boolean,
        decoded: String?,
        durationMs: Long,
        transport: String
    ) {
        if (!enabled) return
        executor.execute {
            synchronized(lock) {
                if (!isRecordingForCurrentConnectionLocked()) return@synchronized
                ensureWriterLocked()
                writeLineLocked(
                    listOf(
                        now(),
                        "TRANSPORT",
                        activeProfile(),
                        transport.ifBlank { activeTransport() },
                        normalizeCommand(command),
                        sanitize(rawResponse),
                        if (positive) "POSITIVE" else "NEGATIVE_OR_FAILED",
                        extractNrc(rawResponse),
                        sanitize(decoded.orEmpty()),
                        durationMs.toString(),
                        extra
                    )
                )
            }
        }
    }

    /**
     * Writes a TRANSPORT line with status FAILED and empty response and NRC columns, carrying the
     * failure message in the decoded column.
     */
    fun logTransportFailure(
        command: String,
        extra: String,
        message: String?,
        durationMs: Long,
        transport: String
    ) {
        if (!enabled) return
        executor.execute {
            synchronized(lock) {
                if (!isRecordingForCurrentConnectionLocked()) return@synchronized
                ensureWriterLocked()
                writeLineLocked(
                    listOf(
                        now(),
                        "TRANSPORT",
                        activeProfile(),
                        transport.ifBlank { activeTransport() },
                        normalizeCommand(command),
                        "",
                        "FAILED",
                        "",
                        sanitize(message.orEmpty()),
                        durationMs.toString(),
                        extra
                    )
                )
            }
        }
    }

    /**
     * When disabled the callback runs immediately on the caller's thread with null; otherwise it
     * runs later on the executor thread, so callers must not assume which thread delivers the
     * result.
     */
    fun captureCurrentLogSnapshot(callback: (DiagnosticLogSnapshot?) -> Unit) {
        if (!enabled) {
            callback(null)
            return
        }
        executor.execute {
            callback(captureSnapshotNow())
        }
    }

    /**
     * The file is chosen by the caller's check of isRecordingForCurrentConnectionLocked, and the
     * non-local return inside synchronized leaves the whole method.
     */
    private fun logProfileEvaluationNow(
        data: EcuIdentificationData,
        selected: EcuProfileMatchResult,
        candidates: List<EcuProfileMatchResult>,
        prediction: VehicleEcuPrediction
    ) {
        synchronized(lock) {
            if (!isRecordingForCurrentConnectionLocked()) return
            ensureWriterLocked()
            // All Mode-09 ECU names are joined with " | " into one string so the checks below look
            // at every reported name at once.
            val mode9Name = data.ecuNames.joinToString(" | ").trim()
            val rawMode9NameUpper = mode9Name.uppercase(Locale.US)
            val containsM4c = rawMode9NameUpper.contains("M4C")
            // True only when the upper-cased names contain M4C together with VITESCO or
            // CONTINENTAL.
            val containsBoschOrContinentalName = containsM4c &&
                (rawMode9NameUpper.contains("VITESCO") || rawMode9NameUpper.contains("CONTINENTAL"))
            // Example: names "M4C VITESCO" with a matched non-M4C family give verified=false and
            // conflict=true; a plain name with a matched profile gives verified=true and no
            // conflict.
            val rawMode9NameVerified = mode9Name.isNotBlank() && selected.matched &&
                (!containsBoschOrContinentalName || selected.familyId == EcuFamilyId.M4C)
            val identityConflict = containsBoschOrContinentalName &&
                selected.familyId != EcuFamilyId.M4C
            writeLineLocked(
                listOf(
                    now(),
                    "IDENTIFICATION_CONTEXT",
                    activeProfile(),
                    activeTransport(),
                    "ECU_IDENTIFICATION",
                    "",
                    "INFO",
                    "",
                    buildString {
                        // normalizeVin returns blank for anything that is not a 17-character VIN,
                        // so an input such as "abc" is written as vin= followed by
                        // vin_raw_invalid=abc.
                        append("vin=").append(normalizeVin(data.vin))
                        if (normalizeVin(data.vin).isBlank() && data.vin.isNotBlank()) {
                            append(";vin_raw_invalid=").append(data.vin)
                        }
                        append(";selected_motorcycle=").append(data.selectedMotorcycle)
                        append(";calibration_ids=").append(data.calibrationIds.joinToString("|"))
                        append(";cvns=").append(data.cvns.joinToString("|"))
                        append(";ecu_names=")
                        // The raw names are always logged in their own key, but the ecu_names key
                        // stays empty unless the name passed the verification above.
                        append(if (rawMode9NameVerified) sanitize(mode9Name) else "")
                        append(";raw_mode09_ecu_names=").append(sanitize(mode9Name))
                        append(";raw_ecu_name_verified=").append(rawMode9NameVerified)
                        append(";identity_conflict=").append(identityConflict)
                        append(";verified_ecu_family=").append(selected.familyId.stableId)
                        append(";verified_ecu_variant=").append(selected.variantId.stableId)
                        append(";supported_info_types=").append(data.supportedInfoTypes.joinToString("|"))
                        append(";adapter_name=").append(data.adapterName)
                        append(";transport_name=").append(data.transportName)
                        append(";raw_response_count=").append(data.rawResponses.size)
                        append(";ecu_prediction_source=").append(prediction.source.name)
                        append(";ecu_prediction_confidence=").append(prediction.confidence)
                        append(";expected_ecu_types=").append(prediction.expectedCatalogEcuTypes.joinToString("|"))
                        append(";expected_ecu_families=").append(prediction.expectedFamilyIds.joinToString("|") { it.stableId })
                        append(";blocked_ecu_families=").append(prediction.blockedFamilyIds.joinToString("|") { it.stableId })
                        append(";prediction_live_evidence=").append(prediction.liveEvidence.joinToString("|"))
                        append(";active_confirmation_required=").append(prediction.requiresActiveConfirmation)
                    },
                    "0",
                    "source=existing_diagnosis_data;group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId"
                )
            )
            // The prediction line is written only when a prediction is available; its status shows
            // ENFORCED when hard blocking applied and ADVISORY otherwise.
            if (prediction.available) {
                writeLineLocked(
                    listOf(
                        now(),
                        "ECU_PROFILE_PREDICTION",
                        activeProfile(),
                        activeTransport(),
                        prediction.source.name,
                        "",
                        if (prediction.hardBlockingApplied) "ENFORCED" else "ADVISORY",
                        "",
                        prediction.reasons.joinToString(" | "),
                        "0",
                        buildString {
                            append("vin=").append(prediction.vin)
                            append(";vehicle_model=").append(sanitize(prediction.vehicleModel))
                            append(";model_year=").append(prediction.modelYear ?: "")
                            append(";confidence=").append(prediction.confidence)
                            append(";supporting_records=").append(prediction.supportingRecordCount)
                            append(";exact_vin_match=").append(prediction.exactVinCatalogMatch)
                            append(";expected_ecu_types=").append(prediction.expectedCatalogEcuTypes.joinToString("|"))
                            append(";expected_families=").append(prediction.expectedFamilyIds.joinToString("|") { it.stableId })
                            append(";blocked_families=").append(prediction.blockedFamilyIds.joinToString("|") { it.stableId })
                            append(";diagnostic_paths=").append(prediction.diagnosticPaths.joinToString("|"))
                            append(";live_evidence=").append(prediction.liveEvidence.joinToString("|"))
                            append(";requires_active_confirmation=").append(prediction.requiresActiveConfirmation)
                        }
                    )
                )
            }
            // Candidates keep the caller's order, and the rank written is the 1-based position in
            // that list.
            candidates.forEachIndexed { index, candidate ->
                writeLineLocked(
                    listOf(
                        now(),
                        "PROFILE_CANDIDATE",
                        activeProfile(),
                        activeTransport(),
                        candidate.familyId.stableId,
                        "",
                        if (candidate.matched) "MATCHED" else "NOT_MATCHED",
                        "",
                        candidate.reasons.joinToString(" | "),
                        "0",
                        "rank=${index + 1};variant_id=${candidate.variantId.stableId};profile_name=${candidate.profileDisplayName};variant_name=${candidate.variantDisplayName};confidence=${candidate.confidence};manually_selected=${candidate.manuallySelected}"
                    )
                )
            }
            // Written only on a conflict, recording the raw name as evidence while marking it
            // BLOCKED from family selection.
            if (identityConflict) {
                writeLineLocked(
                    listOf(
                        now(),
                        "IDENTITY_GUARD",
                        selected.combinedDisplayName(),
                        activeTransport(),
                        "MODE09_ECU_NAME_UNVERIFIED",
                        mode9Name,
                        "BLOCKED",
                        "",
                        "Raw Mode-09 ECU name was retained as evidence but excluded from verified ECU-family selection",
                        "0",
                        "verified_family=${selected.familyId.stableId};verified_variant=${selected.variantId.stableId};profile_matched=${selected.matched};profile_confidence=${selected.confidence};raw_ecu_name=${sanitize(mode9Name)}"
                    )
                )
            }
            // Status is SELECTED for a matched profile and FALLBACK otherwise; the profile column
            // uses the selected result rather than activeProfile().
            writeLineLocked(
                listOf(
                    now(),
                    "PROFILE_DECISION",
                    selected.combinedDisplayName(),
                    activeTransport(),
                    selected.familyId.stableId,
                    "",
                    if (selected.matched) "SELECTED" else "FALLBACK",
                    "",
                    selected.reasons.joinToString(" | "),
                    "0",
                    buildString {
                        append("family_id=").append(selected.familyId.stableId)
                        append(";variant_id=").append(selected.variantId.stableId)
                        append(";profile_name=").append(sanitize(selected.profileDisplayName))
                        append(";variant_name=").append(sanitize(selected.variantDisplayName))
                        append(";combined_name=").append(sanitize(selected.combinedDisplayName()))
                        append(";confidence=").append(selected.confidence)
                        append(";manual=").append(selected.manuallySelected)
                        append(";candidate_count=").append(candidates.size)
                    }
                )
            )
            writeProfileDecisionMetadataLocked(selected)
        }
    }

    /**
     * A recognized task-start event forces a new recording before its own line is written, and a
     * recognized finish event closes the recording after it, so both lines land inside the task's
     * file.
     */
    private fun logEventNow(event: String, message: String) {
        synchronized(lock) {
            val startsTask = isExplicitTaskStartEvent(event)
            if (startsTask) {
                beginRecordingLocked(reason = "task:$event", forceNewRecording = true)
            } else if (!isRecordingForCurrentConnectionLocked()) {
                return
            }
            ensureWriterLocked()
            // The elapsed value counts from file creation, so for a start event it is near zero
            // and for a finish event it is the task's duration.
            val elapsed = (System.currentTimeMillis() - sessionStartedAt).coerceAtLeast(0L)
            writeLineLocked(
                listOf(
                    now(),
                    "EVENT",
                    activeProfile(),
                    activeTransport(),
                    event,
                    "",
                    eventStatus(event),
                    "",
                    sanitize(message),
                    elapsed.toString(),
                    "group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId"
                )
            )
            if (isExplicitTaskFinishEvent(event)) {
                finalizeRecordingLocked("task:$event")
            }
        }
    }

    /**
     * Marks recording as off before closing, then deletes the open file, every queued completed
     * file and all buffered app events.
     */
    private fun disableLogging() {
        synchronized(lock) {
            recordingActive = false
            recordingConnectionSessionId = Long.MIN_VALUE
            clearCompletedSnapshotsLocked()
            closeCurrentFileLocked(deleteFile = true)
            bufferedAppEvents.clear()
        }
    }

    /**
     * Opens a recording tied to the current connection; when one is already open for it, a
     * non-forced call keeps it and a forced call finalizes it into the completed queue.
     */
    private fun beginRecordingLocked(reason: String, forceNewRecording: Boolean = false) {
        val currentConnectionSessionId = ObdRuntimeSession.connectionSessionId
        val alreadyRecording = recordingActive && recordingConnectionSessionId == currentConnectionSessionId
        if (alreadyRecording && !forceNewRecording) return
        // The else branch covers both no recording and a recording left from another connection;
        // in either case any open file is closed and deleted rather than queued.
        if (alreadyRecording) {
            finalizeRecordingLocked("superseded:$reason")
        } else {
            closeCurrentFileLocked(deleteFile = true)
        }
        // The flags must be set before ensureWriterLocked, because it refuses to open a file
        // unless a recording for the current connection is active.
        recordingActive = true
        recordingConnectionSessionId = currentConnectionSessionId
        // The connection's log id groups every task file of one connection; with none, a fallback
        // such as "connection-<millis>-<id>" is generated, while each task gets a fresh random
        // UUID.
        currentGroupSessionId = ObdRuntimeSession.connectionLogSessionId.ifBlank {
            "connection-${System.currentTimeMillis()}-$currentConnectionSessionId"
        }
        currentTaskSessionId = UUID.randomUUID().toString()
        ensureWriterLocked()
        // A missing context or a failed file creation leaves the writer null, so the recording is
        // rolled back and later writes are skipped.
        if (writer == null) {
            recordingActive = false
            recordingConnectionSessionId = Long.MIN_VALUE
            return
        }
        writeLineLocked(
            listOf(
                now(),
                "SESSION",
                activeProfile(),
                activeTransport(),
                reason,
                "",
                "START",
                "",
                reason,
                "0",
                "group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId;connection_session_id=$currentConnectionSessionId;file=$currentFileName"
            )
        )
        // Held app events are written after the SESSION START line, tagged PRELUDE and in arrival
        // order, and the buffer ends up empty.
        flushBufferedAppEventsLocked()
    }

    private fun flushBufferedAppEventsLocked() {
        while (bufferedAppEvents.isNotEmpty()) {
            writeAppEventLocked(bufferedAppEvents.removeFirst(), "PRELUDE")
        }
    }

    /**
     * Keeps the event's original timestamp and writes the phase tag in the status column and a
     * fixed 0 duration.
     */
    private fun writeAppEventLocked(event: BufferedAppEvent, phase: String) {
        writeLineLocked(
            listOf(
                event.timestamp,
                "APP_EVENT",
                activeProfile(),
                activeTransport(),
                event.event,
                "",
                phase,
                "",
                event.message,
                "0",
                event.details
            )
        )
    }

    /**
     * Writes the closing SESSION line, closes the file without deleting it and queues it for
     * snapshots, then clears all per-recording state; it does nothing when no file is open for the
     * current connection.
     */
    private fun finalizeRecordingLocked(reason: String) {
        if (!isRecordingForCurrentConnectionLocked() || writer == null) return
        val elapsed = (System.currentTimeMillis() - sessionStartedAt).coerceAtLeast(0L)
        writeLineLocked(
            listOf(
                now(),
                "SESSION",
                activeProfile(),
                activeTransport(),
                reason,
                "",
                when {
                    // FAILED is tested before BLOCKED over the whole reason text, e.g.
                    // "task:ECU_READ_FAILED" gives FAILED and "superseded:task:X" gives END.
                    reason.contains("FAILED", ignoreCase = true) -> "FAILED"
                    reason.contains("BLOCKED", ignoreCase = true) -> "BLOCKED"
                    else -> "END"
                },
                "",
                reason,
                elapsed.toString(),
                "group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId;connection_session_id=$recordingConnectionSessionId;file=$currentFileName"
            )
        )
        // Flush and close failures are ignored so the state reset below always runs.
        try {
            writer?.flush()
        } catch (_: Exception) {
        }
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        // Only a file with a known path and name is queued; its app version, transport and adapter
        // type are read now, while the connection state still reflects this task.
        if (currentFilePath.isNotBlank() && currentFileName.isNotBlank()) {
            completedLogs.addLast(
                CompletedLog(
                    filePath = currentFilePath,
                    fileName = currentFileName,
                    groupSessionId = currentGroupSessionId,
                    taskSessionId = currentTaskSessionId,
                    appVersion = currentAppVersion(),
                    transport = activeTransport(),
                    adapterType = activeAdapterType()
                )
            )
        }
        writer = null
        currentFilePath = ""
        currentFileName = ""
        currentGroupSessionId = ""
        currentTaskSessionId = ""
        sessionStartedAt = 0L
        linesSinceFlush = 0
        lastFlushAtMs = 0L
        recordingActive = false
        recordingConnectionSessionId = Long.MIN_VALUE
    }

    /**
     * A no-op unless a recording for the current connection is active and no writer exists; it
     * also needs the application context, returning silently when that is missing.
     */
    private fun ensureWriterLocked() {
        if (!isRecordingForCurrentConnectionLocked() || writer != null) return
        val context = appContext ?: return
        val fileName = "COODIAG_REMOTE_${fileDateFormat.format(Date())}.tsv"
        // Set before the file is created, so elapsed times count from this moment even if creation
        // later fails.
        sessionStartedAt = System.currentTimeMillis()
        try {
            val privateLogDirectory = File(context.cacheDir, "diagnostic_remote_logs")
            // mkdirs can return false when another path created the directory concurrently, so
            // existence is checked first and only a real failure throws.
            if (!privateLogDirectory.exists() && !privateLogDirectory.mkdirs()) {
                throw IllegalStateException("Unable to create private remote log directory")
            }
            val file = File(privateLogDirectory, fileName)
            currentFilePath = file.absolutePath
            currentFileName = fileName
            writer = OutputStreamWriter(
                FileOutputStream(file),
                Charsets.UTF_8
            )
            linesSinceFlush = 0
            lastFlushAtMs = System.currentTimeMillis()
            // The header lists the 11 columns that every later record fills in the same order.
            writeLineLocked(
                listOf(
                    "timestamp",
                    "type",
                    "profile",
                    "transport",
                    "request",
                    "response_raw",
                    "status",
                    "nrc",
                    "decoded_or_message",
                    "duration_ms",
                    "extra"
                )
            )
            writeLineLocked(
                listOf(
                    now(),
                    "FILE",
                    activeProfile(),
                    activeTransport(),
                    "",
                    "",
                    "CREATED",
                    "",
                    "Private remote development log created",
                    "0",
                    "storage=private_cache;local_download=false"
                )
            )
            writeRuntimeMetadataLocked()
        } catch (error: Exception) {
            Log.e(TAG, "Unable to create private remote diagnostic log", error)
            recordingActive = false
            recordingConnectionSessionId = Long.MIN_VALUE
            closeCurrentFileLocked(deleteFile = true)
        }
    }

    /**
     * Writes one METADATA line per pair in list order; settings are loaded inside runCatching so a
     * load failure only leaves selected_motorcycle blank.
     */
    private fun writeRuntimeMetadataLocked() {
        val context = appContext
        val settings = context?.let { runCatching { SettingsStore.load(it) }.getOrNull() }
        val packageName = context?.packageName.orEmpty()
        listOf(
            "log_schema" to "3",
            "logging_mode" to "REMOTE_ONLY",
            "app_package" to packageName,
            "app_version" to currentAppVersion(),
            "android_sdk" to Build.VERSION.SDK_INT.toString(),
            "android_release" to Build.VERSION.RELEASE.orEmpty(),
            "device_manufacturer" to Build.MANUFACTURER.orEmpty(),
            "device_model" to Build.MODEL.orEmpty(),
            "locale" to Locale.getDefault().toLanguageTag(),
            "selected_motorcycle" to settings?.motorcycleDisplayName().orEmpty(),
            "group_session_id" to currentGroupSessionId,
            "task_session_id" to currentTaskSessionId,
            "connection_session_id" to recordingConnectionSessionId.toString(),
            "transport_key" to ObdRuntimeSession.currentTransportKey(),
            "adapter_name" to ObdRuntimeSession.adapterName,
            "adapter_address" to ObdRuntimeSession.adapterAddress,
            "usb_device_name" to ObdRuntimeSession.usbDeviceName,
            "usb_vendor_id" to ObdRuntimeSession.usbVendorId?.toString().orEmpty(),
            "usb_product_id" to ObdRuntimeSession.usbProductId?.toString().orEmpty(),
            "usb_internal_profile" to ObdRuntimeSession.usbInternalProfile
        ).forEach { (key, value) ->
            writeLineLocked(
                listOf(
                    now(),
                    "METADATA",
                    activeProfile(),
                    activeTransport(),
                    key,
                    "",
                    "INFO",
                    "",
                    value,
                    "0",
                    "group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId"
                )
            )
        }
    }

    /**
     * linkedMapOf keeps insertion order, so the decision metadata lines always appear in the order
     * listed.
     */
    private fun writeProfileDecisionMetadataLocked(selected: EcuProfileMatchResult) {
        linkedMapOf(
            "ecu_family" to selected.profileDisplayName,
            "ecu_variant" to selected.variantDisplayName,
            "ecu_profile" to selected.combinedDisplayName(),
            "ecu_family_id" to selected.familyId.stableId,
            "ecu_variant_id" to selected.variantId.stableId,
            "profile_match" to selected.confidence.toString(),
            "profile_matched" to selected.matched.toString(),
            "profile_manually_selected" to selected.manuallySelected.toString()
        ).forEach { (key, value) ->
            writeLineLocked(
                listOf(
                    now(),
                    "METADATA",
                    selected.combinedDisplayName(),
                    activeTransport(),
                    key,
                    "",
                    "INFO",
                    "",
                    sanitize(value),
                    "0",
                    "source=profile_decision;group_session_id=$currentGroupSessionId;task_session_id=$currentTaskSessionId"
                )
            )
        }
    }

    /**
     * Each column is sanitized again here, so no column carries a tab or line break and every
     * record stays on one physical line with the header's column layout.
     */
    private fun writeLineLocked(columns: List<String>) {
        val activeWriter = writer ?: return
        try {
            activeWriter.write(columns.joinToString("\t") { sanitize(it) })
            activeWriter.write("\n")
            linesSinceFlush += 1
            val nowMs = System.currentTimeMillis()
            // Example: with the last flush 500 ms ago, the 50th line since then triggers a flush;
            // with only 3 lines, a write 2,000 ms after the last flush does.
            if (linesSinceFlush >= FLUSH_LINE_INTERVAL ||
                nowMs - lastFlushAtMs >= FLUSH_TIME_INTERVAL_MS
            ) {
                activeWriter.flush()
                linesSinceFlush = 0
                lastFlushAtMs = nowMs
            }
        } catch (error: Exception) {
            Log.e(TAG, "Unable to write remote diagnostic log", error)
        }
    }

    private fun isRecordingForCurrentConnectionLocked(): Boolean =
        recordingActive && recordingConnectionSessionId == ObdRuntimeSession.connectionSessionId

    /**
     * Resets the file and session fields but leaves recordingActive and the connection id alone;
     * callers decide whether the recording itself ends.
     */
    private fun closeCurrentFileLocked(deleteFile: Boolean) {
        try {
            writer?.flush()
        } catch (_: Exception) {
        }
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        // Deletion happens only when requested and a path is known; finalizeRecordingLocked
        // instead keeps its file for the completed queue.
        if (deleteFile && currentFilePath.isNotBlank()) {
            try {
                File(currentFilePath).delete()
            } catch (_: Throwable) {
            }
        }
        writer = null
        currentFilePath = ""
        currentFileName = ""
        currentGroupSessionId = ""
        currentTaskSessionId = ""
        sessionStartedAt = 0L
        linesSinceFlush = 0
        lastFlushAtMs = 0L
    }

    /**
     * Removes every queued entry and deletes its file, ignoring any deletion error.
     */
    private fun clearCompletedSnapshotsLocked() {
        while (completedLogs.isNotEmpty()) {
            val log = completedLogs.removeFirst()
            try {
                File(log.filePath).delete()
            } catch (_: Throwable) {
            }
        }
    }

    /**
     * Completed files are handed out first, each exactly once; only with the queue empty is the
     * live file copied, and any exception yields null.
     */
    private fun captureSnapshotNow(): DiagnosticLogSnapshot? {
        return try {
            synchronized(lock) {
                // Flushing before copying puts lines still held in the writer's buffer into the
                // copy.
                writer?.flush()
                val completed = completedLogs.pollFirst()
                if (completed != null) {
                    val source = File(completed.filePath)
                    // A queued entry whose file is gone has already been removed from the queue,
                    // and this call returns null without trying the live file.
                    if (!source.isFile) return null
                    return DiagnosticLogSnapshot(
                        fileName = completed.fileName,
                        filePath = source.absolutePath,
                        groupSessionId = completed.groupSessionId,
                        taskSessionId = completed.taskSessionId,
                        appVersion = completed.appVersion,
                        transport = completed.transport,
                        adapterType = completed.adapterType
                    )
                }
                if (!isRecordingForCurrentConnectionLocked() || currentFilePath.isBlank()) {
                    return null
                }
                val live = File(currentFilePath)
                if (!live.isFile) return null
                // The copy gets a random UUID suffix next to the live file, so repeated snapshots
                // never collide and the live file keeps being written.
                val snapshot = File(
                    live.parentFile,
                    "${live.nameWithoutExtension}.snapshot-${UUID.randomUUID()}.tsv"
                )
                live.copyTo(snapshot, overwrite = false)
                val fileName = currentFileName.ifBlank {
                    "COODIAG_REMOTE_${fileDateFormat.format(Date())}.tsv"
                }
                DiagnosticLogSnapshot(
                    fileName,
                    snapshot.absolutePath,
                    currentGroupSessionId,
                    currentTaskSessionId,
                    currentAppVersion(),
                    activeTransport(),
                    activeAdapterType()
                )
            }
        } catch (error: Exception) {
            Log.e(TAG, "Unable to capture remote diagnostic log", error)
            null
        }
    }

    /**
     * USB takes priority; the trim means a blank internal profile gives "COODIAG USB" rather than
     * a trailing space.
     */
    private fun activeTransport(): String = when {
        ObdRuntimeSession.usbConnected ->
            "COODIAG USB ${ObdRuntimeSession.usbInternalProfile}".trim()
        ObdRuntimeSession.adapterName.isNotBlank() -> ObdRuntimeSession.adapterName
        else -> "unknown"
    }

    /**
     * Checked in order USB, BLE, classic Bluetooth, then the raw adapter name, which may be blank.
     */
    private fun activeAdapterType(): String = when {
        ObdRuntimeSession.usbConnected -> "COODIAG_USB"
        ObdRuntimeSession.bleConnector != null -> "COODIAG_BLE"
        ObdRuntimeSession.bluetoothConnector != null -> "COODIAG_BT"
        else -> ObdRuntimeSession.adapterName
    }

    /**
     * Both an exception from the profile lookup and a blank display name become "unknown".
     */
    private fun activeProfile(): String =
        runCatching { EcuProfileRuntime.getActiveMatch().combinedDisplayName() }
            .getOrDefault("unknown")
            .ifBlank { "unknown" }

    /**
     * Formats as "versionName (versionCode)", e.g. "1.4.0 (27)"; without a context, or on any
     * lookup failure, it returns an empty string.
     */
    private fun currentAppVersion(): String {
        val context = appContext ?: return ""
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            val code = info.longVersionCode
            "${info.versionName.orEmpty()} ($code)"
        } catch (_: Throwable) {
            ""
        }
    }

    /**
     * Only the suffix decides, e.g. "QUICK_DIAGNOSIS_FINISHED" maps to POSITIVE and an
     * unrecognized name to INFO.
     */
    private fun eventStatus(event: String): String {
        val value = event.trim().uppercase(Locale.US)
        return when {
            value.endsWith("_FAILED") -> "FAILED"
            value.endsWith("_BLOCKED") -> "BLOCKED"
            value.endsWith("_FINISHED") -> "POSITIVE"
            value.endsWith("_STARTED") -> "STARTED"
            else -> "INFO"
        }
    }

    /**
     * Besides the explicit names, a _STARTED event counts when it contains DIAGNOSIS or one of the
     * underscore-bounded tokens; MANUFACTURER_LOOKUP_STARTED matches only by its explicit entry,
     * and "USB_READ_STARTED" does not match because it lacks the leading underscore.
     */
    private fun isExplicitTaskStartEvent(event: String): Boolean {
        val value = event.trim().uppercase(Locale.US)
        return value == "QUICK_DIAGNOSIS_STARTED" ||
            value == "FULL_DIAGNOSIS_STARTED" ||
            value == "MANUFACTURER_LOOKUP_STARTED" ||
            value == "DTC_ONLY_DIAGNOSIS_STARTED" ||
            value == "DIAGNOSIS_STARTED" ||
            (value.endsWith("_STARTED") && (
                value.contains("DIAGNOSIS") ||
                    value.contains("_USB_READ_") ||
                    value.contains("_USB_WRITE_") ||
                    value.contains("_ECU_READ_") ||
                    value.contains("_ECU_WRITE_") ||
                    value.contains("_ECU_RESTORE_")
                ))
    }

    /**
     * Both conditions must hold, e.g. "ECU_READ_FAILED" ends a recording while "CONNECT_FAILED"
     * does not.
     */
    private fun isExplicitTaskFinishEvent(event: String): Boolean {
        val value = event.trim().uppercase(Locale.US)
        val terminal = value.endsWith("_FINISHED") ||
            value.endsWith("_FAILED") ||
            value.endsWith("_BLOCKED")
        val taskFamily = value.contains("DIAGNOSIS") ||
            value.contains("MANUFACTURER_LOOKUP") ||
            value.contains("_READ_") ||
            value.contains("_WRITE_") ||
            value.contains("RESTORE")
        return terminal && taskFamily
    }

    /**
     * Removes spaces and line breaks and upper-cases, so "01 0c\r" is logged as "010C".
     */
    private fun normalizeCommand(command: String): String =
        command
            .replace(" ", "")
            .replace("\n", "")
            .replace("\r", "")
            .uppercase(Locale.US)

    // Returns the byte two positions after a 7F negative-response marker.
    private fun extractNrc(raw: String): String {
        // Every pair of hex digits counts as one byte, and the loop stops two short of the end so
        // the byte at index+2 always exists: "7F 22 31" gives "31", while "7F 22" gives "".
        val bytes = Regex("""(?i)[0-9A-F]{2}""").findAll(raw).map { it.value.uppercase(Locale.US) }.toList()
        for (index in 0 until bytes.size - 2) {
            if (bytes[index] == "7F") return bytes.getOrNull(index + 2).orEmpty()
        }
        return ""
    }

    private fun normalizeVin(raw: String): String {
        val normalized = raw.trim().uppercase(Locale.US)
        // Accepts exactly 17 upper-cased characters from digits and letters other than I, O and Q;
        // anything else becomes blank.
        return if (Regex("^[A-HJ-NPR-Z0-9]{17}$").matches(normalized)) normalized else ""
    }

    /**
     * Tabs become spaces and CR or LF become literal \r or \n escapes, so a value cannot add
     * columns or lines; running it twice gives the same result.
     */
    private fun sanitize(value: String): String =
        value
            .replace("\t", " ")
            .replace("\r", "\\r")
            .replace("\n", "\\n")
            .trim()

    /**
     * Locks the formatter itself because logAppEvent calls this on arbitrary caller threads
     * outside the main lock.
     */
    private fun now(): String = synchronized(lineDateFormat) { lineDateFormat.format(Date()) }
}
