package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdSessionManager
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.ObdRuntimeSession

// Quick diagnosis flow of GenericObdDiagnosticManager: it reads vehicle data, monitor status and
// the stored, pending and permanent trouble codes, and it switches to the special SX 2T TBI paths
// where they apply.
// Members used below and declared elsewhere in this class:
//   private fun appendDecodedDtcLog(label: String, decodedDtcs: List<String>, log: MutableList<String>, rawResponse: String)
//   private fun automaticSx2tTbiSelection(info: ObdVehicleInfo): Sx2tTbiSessionSelection?
//   private fun disconnectedResult(log: MutableList<String>): GenericObdDiagnosticResult
//   private fun isVespaSession(info: ObdVehicleInfo, result: EcuProfileMatchResult): Boolean
//   private fun matchAndActivateEcuProfile(info: ObdVehicleInfo, log: MutableList<String>): EcuProfileMatchResult
//   private fun parseMonitorStatus(rawResponse: String): ObdMonitorStatus
//   private fun requestedSx2tTbiSelection(): Sx2tTbiSessionSelection
//   private suspend fun runQuickDiagnosisWithTransport(transport: DiagnosticTransport): GenericObdDiagnosticResult
//   private suspend fun runSx2tTbiSpecialDiagnosis(label: String, englishLabel: String, selection: Sx2tTbiSessionSelection, info: ObdVehicleInfo? = null, log: MutableList<String>? = null): GenericObdDiagnosticResult
//   private fun tr(german: String, english: String): String
//   private fun vespaOnlyRejectedResult(info: ObdVehicleInfo, result: EcuProfileMatchResult, log: MutableList<String>): GenericObdDiagnosticResult
class GenericObdDiagnosticManager(
    private val context: Context? = null
) {
    /**
     * Checks run in a fixed order: an open transport, then the ELM327 session, then a requested SX
     * 2T TBI selection, and only then the generic flow. Every failure comes back as a result with
     * success = false; exceptions inside the generic flow are caught below.
     */
    suspend fun runQuickDiagnosis(): GenericObdDiagnosticResult {
        DiagnosticRawLogger.logEvent(
            "QUICK_DIAGNOSIS_STARTED",
            "Quick diagnosis started"
        )

        val activeTransport = ObdRuntimeSession.diagnosticTransport

        // An open transport takes precedence. A transport that exists but is closed falls through
        // to the ELM327 session path.
        if (activeTransport != null && activeTransport.isOpen) {
            return runQuickDiagnosisWithTransport(activeTransport)
        }

        val activeSession: Elm327Session = ObdRuntimeSession.elm327Session
            ?: return GenericObdDiagnosticResult(
                success = false,
                errorMessage = tr(
                    german = "Keine aktive OBD Verbindung.",
                    english = "No active OBD connection."
                )
            )

        if (!activeSession.isConnected) {
            return GenericObdDiagnosticResult(
                success = false,
                errorMessage = tr(
                    german = "OBD Verbindung getrennt.",
                    english = "OBD connection disconnected."
                )
            )
        }

        // A requested selection is honoured before any vehicle data is read. It is ignored unless
        // active.
        val requestedSx2tSelection = requestedSx2tTbiSelection()

        requestedSx2tSelection
            ?.takeIf { selection ->
                selection.active
            }
            ?.let { selection ->
                return runSx2tTbiSpecialDiagnosis(
                    "SX 2T TBI Spezial-Schnelldiagnose",
                    "SX 2T TBI special quick diagnosis",
                    selection
                )
            }

        // Created after the early returns, so those failure results carry no raw log.
        val rawLog = mutableListOf<String>()

        return try {
            rawLog += tr(
                german = "Schnelldiagnose gestartet",
                english = "Quick diagnosis started"
            )

            val sessionManager = ObdSessionManager(
                elm327Session = activeSession,
                context = context
            )

            rawLog += tr(
                german = "Fahrzeugdaten lesen...",
                english = "Reading vehicle data..."
            )

            val vehicleInfo = sessionManager.readVehicleInfo()

            // Automatic SX detection needs vehicle info, so it runs right after the read and
            // before VIN logging and profile matching. The log gathered so far is handed on so the
            // special path continues it.
            val automaticSx2tSelection = automaticSx2tTbiSelection(vehicleInfo)
            if (automaticSx2tSelection != null) {
                rawLog += "Supported KTM SX vehicle and M4C catalog family recognized; switching the current session to SX Special Mode 1 (${automaticSx2tSelection.source.name})"
                return runSx2tTbiSpecialDiagnosis(
                    "Automatisch erkannte SX 2T TBI Spezial-Schnelldiagnose",
                    "Automatically detected SX 2T TBI special quick diagnosis",
                    automaticSx2tSelection,
                    vehicleInfo,
                    rawLog
                )
            }

            if (!vehicleInfo.vin.isNullOrBlank()) {
                rawLog += "VIN: ${vehicleInfo.vin}"
            } else {
                rawLog += tr(
                    german = "VIN nicht verfügbar",
                    english = "VIN not available"
                )
            }

            if (vehicleInfo.calibrationIds.isNotEmpty()) {
                rawLog += "Calibration IDs:"
                vehicleInfo.calibrationIds.forEach { value ->
                    rawLog += value
                }
            }

            if (vehicleInfo.cvns.isNotEmpty()) {
                rawLog += "CVN:"
                vehicleInfo.cvns.forEach { value ->
                    rawLog += value
                }
            }

            val ecuProfileMatchResult = matchAndActivateEcuProfile(
                vehicleInfo,
                rawLog
            )

            // Sessions failing this check end here, before any monitor or DTC request is sent.
            if (!isVespaSession(vehicleInfo, ecuProfileMatchResult)) {
                return vespaOnlyRejectedResult(
                    vehicleInfo,
                    ecuProfileMatchResult,
                    rawLog
                )
            }

            // M4C maps to 0 and every other family to 1. The value goes into
            // retries on every command below, so all four requests use the same
            // choice.
            val protocolIdForProfile = if (ecuProfileMatchResult.familyId == EcuFamilyId.M4C) {
                0
            } else {
                1
            }

            // Vehicle info reads and profile matching happen between the first connection check
            // and here, so connectivity is checked again before sending 0101.
            if (!activeSession.isConnected) {
                return disconnectedResult(rawLog)
            }

            // PID 01 is skipped only when the supported list is known and lacks 0x01. An unknown
            // list still sends the request.
            val monitorStatusResult = if (
                vehicleInfo.supportedPidsKnown &&
                0x01 !in vehicleInfo.supportedPids
            ) {
                rawLog += tr(
                    german = "Monitor Status übersprungen: PID 01 wird von der ECU nicht unterstützt.",
                    english = "Monitor status skipped: PID 01 is not supported by the ECU."
                )
                null
            } else {
                rawLog += tr(
                    german = "Monitor Status lesen...",
                    english = "Reading monitor status..."
                )

                activeSession.send(
                    Elm327Command(
                        command = "0101",
                        description = "Quick Monitor Status",
                        timeoutMs = 3500L,
                        retries = protocolIdForProfile
                    )
                ).also { result ->
                    rawLog += "0101 RAW:"
                    // Only the logged copy is sanitized. Parsing uses the unsanitized response.
                    rawLog += sanitizeObdRawText(result.rawResponse)
                }
            }

            // A skipped request passes an empty string to the parser.
            val monitorStatus = parseMonitorStatus(monitorStatusResult?.rawResponse.orEmpty())

            monitorStatus.let { status ->
                rawLog += tr(
                    german = "MIL aktiv: ${status.milOn}",
                    english = "MIL active: ${status.milOn}"
                )
                rawLog += tr(
                    german = "Gespeicherte DTC Anzahl: ${status.dtcCount}",
                    english = "Stored DTC count: ${status.dtcCount}"
                )
            }

            // Connectivity is not checked between the three DTC requests. An exception from any of
            // them ends the flow in the catch block, and the other codes are not returned.
            val storedResult = activeSession.send(
                Elm327Command(
                    command = "03",
                    description = "Quick Stored DTC",
                    timeoutMs = 4000L,
                    retries = protocolIdForProfile
                )
            )

            rawLog += "03 RAW:"
            rawLog += sanitizeObdRawText(storedResult.rawResponse)

            val pendingResult = activeSession.send(
                Elm327Command(
                    command = "07",
                    description = "Quick Pending DTC",
                    timeoutMs = 4000L,
                    retries = protocolIdForProfile
                )
            )

            rawLog += "07 RAW:"
            rawLog += sanitizeObdRawText(pendingResult.rawResponse)

            val permanentResult = activeSession.send(
                Elm327Command(
                    command = "0A",
                    description = "Quick Permanent DTC",
                    timeoutMs = 4000L,
                    retries = protocolIdForProfile
                )
            )

            rawLog += "0A RAW:"
            rawLog += sanitizeObdRawText(permanentResult.rawResponse)

            // Parsing starts only after all three responses are logged, so a parse exception still
            // leaves every raw response in the log.
            val storedDtcs = DtcParser.parse(
                rawResponse = storedResult.rawResponse,
                mode = DtcMode.STORED
            )

            val pendingDtcs = DtcParser.parse(
                rawResponse = pendingResult.rawResponse,
                mode = DtcMode.PENDING
            )

            val permanentDtcs = DtcParser.parse(
                rawResponse = permanentResult.rawResponse,
                mode = DtcMode.PERMANENT
            )

            appendDecodedDtcLog(
                "Stored",
                storedDtcs,
                rawLog,
                storedResult.rawResponse
            )

            appendDecodedDtcLog(
                "Pending",
                pendingDtcs,
                rawLog,
                pendingResult.rawResponse
            )

            appendDecodedDtcLog(
                "Permanent",
                permanentDtcs,
                rawLog,
                permanentResult.rawResponse
            )

            // Quick diagnosis never fills freeze frame data or the supported PID list, even when
            // vehicleInfo holds known PIDs.
            GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrameData = ObdFreezeFrameData(),
                ecuProfileMatchResult = ecuProfileMatchResult,
                supportedPids = emptyList(),
                storedDtcs = storedDtcs,
                pendingDtcs = pendingDtcs,
                permanentDtcs = permanentDtcs,
                rawLog = rawLog
            )
        } catch (exception: Exception) {
            // The failure result keeps every log entry collected before the exception. A null
            // message becomes "Unknown error" in both the log and errorMessage.
            rawLog += tr(
                german = "Schnelldiagnose Fehler:",
                english = "Quick diagnosis error:"
            )
            rawLog += exception.message ?: "Unknown error"

            GenericObdDiagnosticResult(
                success = false,
                rawLog = rawLog,
                errorMessage = exception.message ?: "Unknown error"
            )
        }
    }

}
