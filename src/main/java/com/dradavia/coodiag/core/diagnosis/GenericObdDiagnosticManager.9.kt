package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.profiles.cfmoto800nk.Cfmoto800NkDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.keihin690.Keihin690701DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.me17lc8c.Me17Lc8cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse6.Mse6DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse9.Mse9DiagnosticReader
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.livedata.GenericLiveDataManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdSessionManager
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession

class GenericObdDiagnosticManager(
    private val context: Context
) {

    /**
     * Runs the full diagnosis: vehicle identification, the matched ECU family reader,
     * monitor status, freeze frame, stored/pending/permanent DTCs and a first LiveData snapshot.
     */
    suspend fun runGenericDiagnosis(): GenericObdDiagnosticResult {
        DiagnosticRawLogger.logEvent("DIAGNOSIS_STARTED", "Full diagnosis started")

        // An open diagnostic transport takes precedence and the run is handed off whole.
        // Everything below runs only on the ELM327 session.
        val currentTransport = ObdRuntimeSession.diagnosticTransport
        if (currentTransport != null && currentTransport.isOpen) {
            return runGenericDiagnosisWithTransport(currentTransport)
        }

        // With neither an open transport nor an ELM327 session, the failure result carries no log.
        val session = ObdRuntimeSession.elm327Session
            ?: return GenericObdDiagnosticResult(
                success = false,
                errorMessage = tr(
                    "Keine aktive OBD Verbindung.",
                    "No active OBD connection."
                )
            )

        if (!session.isConnected) {
            return GenericObdDiagnosticResult(
                success = false,
                errorMessage = tr(
                    "OBD Verbindung getrennt.",
                    "OBD connection disconnected."
                )
            )
        }

        // A requested SX 2T TBI session skips the generic diagnosis.
        requestedSx2tTbiSelection()
            .takeIf { it.active }
            ?.let { return runSx2tTbiSpecialDiagnosis("SX 2T TBI Spezialdiagnose", "SX 2T TBI special diagnosis", it) }

        // Every result returned after this point, including disconnect and rejection results,
        // carries this list.
        val log = mutableListOf<String>()

        return try {
            log += tr("Generic OBD Diagnose gestartet", "Generic OBD diagnosis started")

            val manager = ObdSessionManager(session, context)

            // Connection is rechecked before every step. A link lost mid-run returns a
            // disconnected result that carries the log collected up to that point.
            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Fahrzeugdaten lesen...", "Reading vehicle data...")
            // Vehicle info from the current connection's Quick diagnosis is reused when present.
            // This avoids a second Mode 09 scan. It is a var because the M4C path replaces it with
            // the M4C identity further down.
            val reusedVehicleInfo = DiagnosticSessionStore.reusableQuickVehicleInfoForCurrentConnection()
            var vehicleInfo = reusedVehicleInfo ?: manager.readVehicleInfo()

            // Checked before the reuse event is logged, so an automatically selected SX 2T TBI run
            // returns without that event. The run keeps the log and vehicle info gathered so far.
            automaticSx2tTbiSelection(vehicleInfo)?.let { selection ->
                log += "Supported KTM SX vehicle and M4C catalog family recognized; switching the current session to SX Special Mode 1 (${selection.source.name})"
                return runSx2tTbiSpecialDiagnosis("Automatisch erkannte SX 2T TBI Spezialdiagnose", "Automatically detected SX 2T TBI special diagnosis", selection, vehicleInfo, log)
            }

            if (reusedVehicleInfo != null) {
                log += "Vehicle identification reused from the current Quick diagnosis; duplicate Mode 09 scan skipped"
                DiagnosticRawLogger.logAppEvent(
                    "VEHICLE_IDENTIFICATION_REUSED",
                    "Full diagnosis reused current Quick-diagnosis vehicle identification",
                    "vin=${vehicleInfo.vin};calibration_count=${vehicleInfo.calibrationIds.size};cvn_count=${vehicleInfo.cvns.size};raw_response_count=${vehicleInfo.rawResponses.size};transport=${ObdRuntimeSession.currentTransportKey()}"
                )
            }

            if (vehicleInfo.vin.isBlank()) {
                log += tr("VIN nicht verfügbar", "VIN not available")
            } else {
                log += "VIN: ${vehicleInfo.vin}"
            }

            if (vehicleInfo.calibrationIds.isNotEmpty()) {
                log += "Calibration IDs:"
                vehicleInfo.calibrationIds.forEach { log += it }
            }

            if (vehicleInfo.cvns.isNotEmpty()) {
                log += "CVN:"
                vehicleInfo.cvns.forEach { log += it }
            }

            var ecuSpecialValues: List<EcuSpecialValue> = emptyList()
            val ecuProfileMatch = matchAndActivateEcuProfile(vehicleInfo, log)
            // Any session this check refuses ends here with a rejected result. Families it accepts
            // but the when below does not list still continue with empty special values.
            if (isVespaSession(vehicleInfo, ecuProfileMatch)) {
                // Family readers combine their Mode 09 report values with the values read from the ECU.
                when (ecuProfileMatch.familyId) {
                    EcuFamilyId.M3C -> {
                        // When CFMOTO/MSE6 evidence is present, ecuSpecialValues stays empty and
                        // nothing is saved to the session store for M3C.
                        if (hasCfmotoMse6Evidence(vehicleInfo)) {
                            log += "USB family guard: M3C reader blocked because current session contains CFMOTO/MSE6 evidence"
                        } else {
                            // The M3C reader takes only the log. Unlike the other families, no
                            // Mode 09 report values are prepended.
                            ecuSpecialValues = M3cDiagnosticReader.readSafeM3cData(log)
                            DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                        }
                    }
                    EcuFamilyId.M4C -> {
                        ecuSpecialValues = M4cDiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            M4cDiagnosticReader.readSafeM4cData(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.UAES_MSE6 -> {
                        ecuSpecialValues = Mse6DiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Mse6DiagnosticReader.readSafeMse6Data(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.UAES_MSE8 -> {
                        ecuSpecialValues = Mse8DiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Mse8DiagnosticReader.readSafeMse8Data(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.CFMOTO_1000_MSE9 -> {
                        ecuSpecialValues = Mse9DiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Mse9DiagnosticReader.readSafeMse9Data(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.CFMOTO_800NK_ME17_8_10 -> {
                        ecuSpecialValues = Cfmoto800NkDiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Cfmoto800NkDiagnosticReader.readSafeCfmoto800NkData(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.MAGNETI_MARELLI_MIU4 -> {
                        ecuSpecialValues = Miu4DiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Miu4DiagnosticReader.readSafeMiu4Data(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.KEIHIN_690_701_EUR5 -> {
                        ecuSpecialValues = Keihin690701DiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Keihin690701DiagnosticReader.readSafeKeihinData(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    EcuFamilyId.BOSCH_ME17_9_21_LC8C -> {
                        ecuSpecialValues = Me17Lc8cDiagnosticReader.buildMode09ReportValues(vehicleInfo) +
                            Me17Lc8cDiagnosticReader.readSafeMe17Lc8cData(context, log)
                        DiagnosticSessionStore.saveEcuSpecialValues(ecuSpecialValues)
                    }
                    else -> {}
                }
            } else {
                return vespaOnlyRejectedResult(vehicleInfo, ecuProfileMatch, log)
            }
            // Return the adapter to functional OBD addressing before the generic OBD requests.
            if (ecuProfileMatch.familyId != EcuFamilyId.CFMOTO_1000_MSE9 &&
                ecuProfileMatch.familyId != EcuFamilyId.M4C &&
                ecuProfileMatch.familyId != EcuFamilyId.MAGNETI_MARELLI_MIU4
            ) {
                restoreElmToFunctionalObdIfNeeded(ecuProfileMatch.familyId, log)
            }

            // M4C returns here, so the generic requests below are never sent for it. The empty
            // monitor, freeze-frame and DTC values come from no read and mean nothing about the
            // vehicle's fault state. Vehicle info is overwritten from the M4C special values
            // first.
            if (ecuProfileMatch.familyId == EcuFamilyId.M4C) {
                vehicleInfo = applyM4cAuthoritativeIdentity(vehicleInfo, ecuSpecialValues, log)
                log += "M4C full diagnosis complete: generic 0101/03/07/0A/freeze-frame/Mode-01 LiveData follow-up skipped; M4C UDS results are authoritative"
                return GenericObdDiagnosticResult(
                    success = true,
                    vehicleInfo = vehicleInfo,
                    monitorStatus = ObdMonitorStatus(),
                    freezeFrame = ObdFreezeFrameData(),
                    ecuProfileMatch = ecuProfileMatch,
                    ecuSpecificValues = ecuSpecialValues,
                    standardDtc = emptyList(),
                    pendingDtc = emptyList(),
                    permanentDtc = emptyList(),
                    log = log
                )
            }

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Monitor Status lesen...", "Reading monitor status...")

            // A single frame with a 3.5 s timeout. The three DTC modes below allow 4 s each.
            val monitor = session.send(
                Elm327Command(
                    command = "0101",
                    description = "Monitor Status",
                    timeoutMs = 3500L,
                    retries = 1
                )
            )

            log += "0101 RAW:"
            log += sanitizeObdRawText(monitor.rawResponse)

            // The MIL flag, stored-DTC count and monitor list all come from this one raw 0101
            // response. The count decides whether the freeze frame is read.
            val monitorStatus = parseMonitorStatus(monitor.rawResponse)
            log += tr("MIL aktiv: ${monitorStatus.milOn}", "MIL active: ${monitorStatus.milOn}")
            log += tr("Gespeicherte DTC Anzahl: ${monitorStatus.dtcCount}", "Stored DTC count: ${monitorStatus.dtcCount}")

            monitorStatus.monitors.forEach {
                log += "${it.name}: supported=${it.supported} complete=${it.complete}"
            }

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Freeze Frame lesen...", "Reading freeze frame...")

            val liveDataManager = GenericLiveDataManager()

            // The skip uses only the stored-DTC count parsed from 0101. A zero count skips the
            // freeze-frame read even if mode 03 below later returns codes.
            val freezeFrame = if (monitorStatus.dtcCount == 0) {
                log += tr(
                    "Freeze Frame übersprungen: keine gespeicherten DTCs vorhanden.",
                    "Freeze frame skipped: no stored DTCs present."
                )
                ObdFreezeFrameData()
            } else {
                readFreezeFrame(liveDataManager, log)
            }

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Stored DTC lesen...", "Reading stored DTC...")

            val dtcStored = session.send(
                Elm327Command(
                    command = "03",
                    description = "Stored DTC",
                    timeoutMs = 4000L,
                    retries = 1
                )
            )

            log += "03 RAW:"
            log += sanitizeObdRawText(dtcStored.rawResponse)

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Pending DTC lesen...", "Reading pending DTC...")

            val dtcPending = session.send(
                Elm327Command(
                    command = "07",
                    description = "Pending DTC",
                    timeoutMs = 4000L,
                    retries = 1
                )
            )

            log += "07 RAW:"
            log += sanitizeObdRawText(dtcPending.rawResponse)

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Permanent DTC lesen...", "Reading permanent DTC...")

            val dtcPermanent = session.send(
                Elm327Command(
                    command = "0A",
                    description = "Permanent DTC",
                    timeoutMs = 4000L,
                    retries = 1
                )
            )

            log += "0A RAW:"
            log += sanitizeObdRawText(dtcPermanent.rawResponse)

            // Parsing happens only after all three modes are read and their raw text is logged. A
            // parser exception therefore still leaves every raw response in the log before the
            // outer catch fails the whole diagnosis.
            val storedDtc = DtcParser.parse(dtcStored.rawResponse, DtcMode.STORED)
            val pendingDtc = DtcParser.parse(dtcPending.rawResponse, DtcMode.PENDING)
            val permanentDtc = DtcParser.parse(dtcPermanent.rawResponse, DtcMode.PERMANENT)

            appendDecodedDtcLog(
                label = "Stored",
                decoderResult = storedDtc,
                log = log,
                rawResponse = dtcStored.rawResponse
            )
            appendDecodedDtcLog(
                label = "Pending",
                decoderResult = pendingDtc,
                log = log,
                rawResponse = dtcPending.rawResponse
            )
            appendDecodedDtcLog(
                label = "Permanent",
                decoderResult = permanentDtc,
                log = log,
                rawResponse = dtcPermanent.rawResponse
            )

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("LiveData Erst-Snapshot lesen...", "Reading initial LiveData snapshot...")

            // A failing LiveData snapshot is logged but does not fail the diagnosis.
            try {
                // A PID list derived from the vehicle identification avoids rediscovery. Only a
                // null result triggers a fresh 0100/0120/0140/0160 discovery.
                val supportedPids = supportedPidStringsFromVehicleInfo(vehicleInfo)
                    ?: liveDataManager.discoverSupportedPids(true)

                // The reuse event is keyed on the supportedPidsKnown flag, not on which branch of
                // the elvis supplied the list.
                if (vehicleInfo.supportedPidsKnown) {
                    log += "Supported PID matrix reused from vehicle identification; duplicate 0100/0120/0140/0160 discovery skipped"
                    DiagnosticRawLogger.logAppEvent(
                        "SUPPORTED_PID_MATRIX_REUSED",
                        "Full diagnosis reused supported PID matrix from vehicle identification",
                        "vin=${vehicleInfo.vin};pid_count=${supportedPids.size};transport=${ObdRuntimeSession.currentTransportKey()}"
                    )
                }

                log += tr("Unterstützte LiveData PIDs: ${supportedPids.size}", "Supported LiveData PIDs: ${supportedPids.size}")

                // This return leaves the function, not just the inner try. A disconnect here
                // yields a disconnected result instead of being logged as a snapshot error.
                if (!session.isConnected) return disconnectedResult(log)

                val values = liveDataManager.readLiveData(supportedPids, true)

                // Saved only after readLiveData completes. A thrown read leaves the stored first
                // snapshot untouched.
                DiagnosticSessionStore.saveFirstLiveDataSnapshot(values)

                log += tr("LiveData Erst-Snapshot gespeichert: ${values.size} Werte", "Initial LiveData snapshot saved: ${values.size} values")
            } catch (e: Exception) {
                log += tr("LiveData Erst-Snapshot Fehler:", "Initial LiveData snapshot error:")
                log += e.message ?: "Unknown error"
            }

            // Success stays true even when the LiveData snapshot failed. That failure shows only
            // in the log.
            GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrame = freezeFrame,
                ecuProfileMatch = ecuProfileMatch,
                ecuSpecificValues = ecuSpecialValues,
                standardDtc = storedDtc,
                pendingDtc = pendingDtc,
                permanentDtc = permanentDtc,
                log = log
            )
        } catch (e: Exception) {
            log += tr("Diagnose Fehler:", "Diagnosis error:")
            log += e.message ?: "Unknown error"

            GenericObdDiagnosticResult(
                success = false,
                errorMessage = e.message ?: "Unknown error",
                log = log
            )
        }
    }
}
