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
import com.dradavia.coodiag.core.livedata.GenericLiveDataManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticTransport

class GenericObdDiagnosticManager(
    private val context: Context
) {
    /**
     * Runs the full USB/J2534 diagnosis over the given transport. Any Exception raised in the
     * steps below ends in a result with success = false that still carries the log collected up to
     * that point.
     */
    private suspend fun runGenericDiagnosisWithTransport(
        transport: DiagnosticTransport
    ): GenericObdDiagnosticResult {
        val rawLog = mutableListOf<String>()

        try {
            rawLog.add(tr("Generic OBD Diagnose über COODIAG USB / J2534 gestartet", "Generic OBD diagnosis via COODIAG USB / J2534 started"))
            rawLog.add("Transport: ${transport.capabilities.displayName}")

            // The protocol is chosen once here and used for the vehicle identification read and
            // for every OBD request below.
            val diagnosisProtocol = preferredTransportProtocol(transport)
            rawLog.add("Protocol: $diagnosisProtocol")

            // An explicitly requested SX 2T TBI selection has the highest priority.
            val explicitSx2tTbi = requestedSx2tTbiSelection()
            // This check comes before the vehicle identification, so an explicit selection returns
            // without reading any vehicle data.
            if (explicitSx2tTbi.active) {
                rawLog.add(
                    "SX 2T TBI selected (${explicitSx2tTbi.source.name}): switching USB/J2534 full diagnosis to " +
                        "SX Special Mode 1 before Generic OBD PID discovery"
                )
                return runSx2tTbiSpecialDiagnosis(
                    titlePrefix = "SX 2T TBI USB Spezialdiagnose",
                    englishTitlePrefix = "SX 2T TBI USB special diagnosis",
                    selection = explicitSx2tTbi,
                    rawLog = rawLog
                )
            }

            // Reuse the vehicle identification of the current Quick diagnosis when available;
            // otherwise read it through the transport.
            rawLog.add(tr("Fahrzeugdaten lesen...", "Reading vehicle data..."))
            // When a Quick diagnosis result is available, the transport identification read is
            // skipped entirely. The reused data then also drives the automatic SX check and the
            // profile match.
            val reusedVehicleInfo = DiagnosticSessionStore.reusableQuickVehicleInfoForCurrentConnection()
            val vehicleInfoFromTransport = reusedVehicleInfo ?: readVehicleInfoWithTransport(
                transport = transport,
                protocol = diagnosisProtocol,
                rawLog = rawLog
            )

            // An automatically detected SX 2T TBI vehicle switches to the special diagnosis.
            val automaticSx2tTbi = automaticSx2tTbiSelection(vehicleInfoFromTransport)
            // Both SX branches return before the Vespa check, so the SX special diagnosis is never
            // subject to the Vespa-only rejection.
            if (automaticSx2tTbi != null) {
                rawLog.add(
                    "Supported KTM SX vehicle and M4C catalog family recognized; switching USB/J2534 " +
                        "to SX Special Mode 1 (${automaticSx2tTbi.source.name})"
                )
                return runSx2tTbiSpecialDiagnosis(
                    titlePrefix = "Automatisch erkannte SX 2T TBI USB Spezialdiagnose",
                    englishTitlePrefix = "Automatically detected SX 2T TBI USB special diagnosis",
                    selection = automaticSx2tTbi,
                    knownVehicleInfo = vehicleInfoFromTransport,
                    rawLog = rawLog
                )
            }

            // Only logged once the SX paths are ruled out, so a reused identification that routes
            // to the SX diagnosis produces no reuse event.
            if (reusedVehicleInfo != null) {
                rawLog.add(
                    "USB/J2534 vehicle identification reused from the current Quick diagnosis; " +
                        "duplicate identification scan skipped"
                )
                DiagnosticRawLogger.logAppEvent(
                    "VEHICLE_IDENTIFICATION_REUSED",
                    "Full USB/J2534 diagnosis reused current Quick-diagnosis vehicle identification",
                    "vin=${vehicleInfoFromTransport.vin};calibration_count=${vehicleInfoFromTransport.calibrationIds.size};cvn_count=${vehicleInfoFromTransport.cvns.size};raw_response_count=${vehicleInfoFromTransport.rawResponses.size};transport=${ObdRuntimeSession.currentTransportKey()}"
                )
            }

            // A blank VIN does not stop the diagnosis; it is only noted in the log.
            if (vehicleInfoFromTransport.vin.isNotBlank()) {
                rawLog.add("VIN: ${vehicleInfoFromTransport.vin}")
            } else {
                rawLog.add(tr("VIN nicht verfügbar", "VIN not available"))
            }

            val matchResult = matchAndActivateEcuProfile(
                vehicleInfo = vehicleInfoFromTransport,
                rawLog = rawLog
            )

            // Non-Vespa sessions are rejected before any ECU-specific or generic OBD reads.
            if (!isVespaSession(vehicleInfoFromTransport, matchResult)) {
                // Returns before any ECU-specific or generic OBD request is sent for sessions that
                // fail the Vespa check.
                return vespaOnlyRejectedResult(vehicleInfoFromTransport, matchResult, rawLog)
            }

            // ECU-specific values: the Mode-09 report values of the matched family plus its live read values.
            val ecuSpecialValues = when {
                // `when` takes the first matching branch, so this guard must stay above the plain
                // M3C branch. If it moved below, the M3C reader would run despite the CFMOTO/MSE6
                // evidence. This branch saves nothing to the session store.
                matchResult.familyId == EcuFamilyId.M3C && hasCfmotoMse6Evidence(vehicleInfoFromTransport) -> {
                    // CFMOTO/MSE6 evidence blocks the M3C reader; the generic reads still follow.
                    rawLog.add(
                        "USB family guard: M3C reader blocked because current session contains CFMOTO/MSE6 evidence"
                    )
                    emptyList()
                }

                // Every family branch that reads data stores its values in the session before
                // returning them. Families not listed fall through to an empty list.
                matchResult.familyId == EcuFamilyId.M3C -> {
                    val values = M3cDiagnosticReader.readSafeM3cData(rawLog)
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.M4C -> {
                    val mode9Values = M4cDiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val liveValues = M4cDiagnosticReader.readSafeM4cData(context, rawLog)
                    // List concatenation keeps the Mode-09 report values ahead of the live values.
                    // The other families follow the same order.
                    val values = mode9Values + liveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.UAES_MSE6 -> {
                    val mse6ReportValues = Mse6DiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val mse6LiveValues = Mse6DiagnosticReader.readSafeMse6Data(context, rawLog)
                    val values = mse6ReportValues + mse6LiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.UAES_MSE8 -> {
                    val mse8ReportValues = Mse8DiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val mse8LiveValues = Mse8DiagnosticReader.readSafeMse8Data(context, rawLog)
                    val values = mse8ReportValues + mse8LiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.CFMOTO_1000_MSE9 -> {
                    val mse9ReportValues = Mse9DiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val mse9LiveValues = Mse9DiagnosticReader.readSafeMse9Data(context, rawLog)
                    val values = mse9ReportValues + mse9LiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.CFMOTO_800NK_ME17_8_10 -> {
                    val me17ReportValues = Cfmoto800NkDiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val me17LiveValues = Cfmoto800NkDiagnosticReader.readSafeCfmoto800NkData(context, rawLog)
                    val values = me17ReportValues + me17LiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4 -> {
                    val miu4ReportValues = Miu4DiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val miu4LiveValues = Miu4DiagnosticReader.readSafeMiu4Data(context, rawLog)
                    val values = miu4ReportValues + miu4LiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.KEIHIN_690_701_EUR5 -> {
                    val keihinReportValues = Keihin690701DiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val keihinLiveValues = Keihin690701DiagnosticReader.readSafeKeihinData(context, rawLog)
                    val values = keihinReportValues + keihinLiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                matchResult.familyId == EcuFamilyId.BOSCH_ME17_9_21_LC8C -> {
                    val me17Lc8cReportValues = Me17Lc8cDiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val me17Lc8cLiveValues = Me17Lc8cDiagnosticReader.readSafeMe17Lc8cData(context, rawLog)
                    val values = me17Lc8cReportValues + me17Lc8cLiveValues
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                else -> emptyList()
            }

            // For M4C this returns success with empty monitor status, freeze frame and DTC lists.
            // No 0101, 03, 07 or 0A request is sent.
            if (matchResult.familyId == EcuFamilyId.M4C) {
                // For M4C the generic OBD follow-up reads are skipped.
                rawLog.add(
                    "M4C USB full diagnosis complete: generic 0101/03/07/0A/freeze-frame/Mode-01 LiveData " +
                        "follow-up skipped; M4C UDS results are authoritative"
                )
                return GenericObdDiagnosticResult(
                    success = true,
                    vehicleInfo = vehicleInfoFromTransport,
                    monitorStatus = ObdMonitorStatus(),
                    freezeFrame = ObdFreezeFrameData(),
                    matchResult = matchResult,
                    ecuSpecialValues = ecuSpecialValues,
                    storedDtcs = emptyList(),
                    pendingDtcs = emptyList(),
                    permanentDtcs = emptyList(),
                    rawLog = rawLog
                )
            }

            rawLog.add(tr("Monitor Status lesen...", "Reading monitor status..."))
            // Monitor status uses a 3500 ms timeout, while the three DTC requests below use 5000
            // ms each.
            val rawMonitorResponse = transportSendText(transport, "0101", diagnosisProtocol, 3500L)
            rawLog.add("0101 RAW:")
            rawLog.add(sanitizeObdRawText(rawMonitorResponse))

            // The status is parsed from the unsanitized response; the sanitized copy goes only
            // into the log.
            val monitorStatus = parseMonitorStatus(rawMonitorResponse)
            rawLog.add(tr("MIL aktiv: ${monitorStatus.milOn}", "MIL active: ${monitorStatus.milOn}"))
            rawLog.add(tr("Gespeicherte DTC Anzahl: ${monitorStatus.dtcCount}", "Stored DTC count: ${monitorStatus.dtcCount}"))

            rawLog.add(tr("Freeze Frame lesen...", "Reading freeze frame..."))

            val liveDataManager = GenericLiveDataManager()
            // With a DTC count of zero no freeze frame is requested and an empty one is returned.
            // Otherwise it is read through the live-data manager, not directly through the
            // transport.
            val freezeFrame = if (monitorStatus.dtcCount == 0) {
                rawLog.add(
                    tr(
                        "Freeze Frame übersprungen: keine gespeicherten DTCs vorhanden.",
                        "Freeze frame skipped: no stored DTCs present."
                    )
                )

                ObdFreezeFrameData()
            } else {
                readFreezeFrame(liveDataManager, rawLog)
            }

            rawLog.add(tr("Stored DTC lesen...", "Reading stored DTC..."))
            val storedRaw = transportSendText(transport, "03", diagnosisProtocol, 5000L)
            rawLog.add("03 RAW:")
            rawLog.add(sanitizeObdRawText(storedRaw))

            rawLog.add(tr("Pending DTC lesen...", "Reading pending DTC..."))
            val pendingRaw = transportSendText(transport, "07", diagnosisProtocol, 5000L)
            rawLog.add("07 RAW:")
            rawLog.add(sanitizeObdRawText(pendingRaw))

            rawLog.add(tr("Permanent DTC lesen...", "Reading permanent DTC..."))
            val permanentRaw = transportSendText(transport, "0A", diagnosisProtocol, 5000L)
            rawLog.add("0A RAW:")
            rawLog.add(sanitizeObdRawText(permanentRaw))

            // Parsing works on the raw responses rather than the sanitized log text, so changes to
            // the sanitizing step do not affect decoded DTCs.
            val storedDtcs = DtcParser.parse(storedRaw, DtcMode.STORED)
            val pendingDtcs = DtcParser.parse(pendingRaw, DtcMode.PENDING)
            val permanentDtcs = DtcParser.parse(permanentRaw, DtcMode.PERMANENT)

            // The raw response is passed along with the decoded list so the log can show both for
            // each mode.
            appendDecodedDtcLog("Stored", storedDtcs, rawLog, storedRaw)
            appendDecodedDtcLog("Pending", pendingDtcs, rawLog, pendingRaw)
            appendDecodedDtcLog("Permanent", permanentDtcs, rawLog, permanentRaw)

            rawLog.add(
                tr(
                    "LiveData Erst-Snapshot lesen...",
                    "Reading initial LiveData snapshot..."
                )
            )

            // A live-data failure is caught here and only logged. The diagnosis still returns
            // success together with the DTCs already read.
            try {
                // Reuse the supported PID matrix from vehicle identification when known;
                // otherwise discover it.
                val supportedPidStringsFromMap = supportedPidStringsFromVehicleInfo(vehicleInfoFromTransport)
                // Falls back to a fresh discovery (forceRefresh = true) only when the vehicle
                // identification supplies no PID strings.
                val supportedPids = supportedPidStringsFromMap ?: liveDataManager.discoverSupportedPids(forceRefresh = true)
                if (vehicleInfoFromTransport.supportedPidsKnown) {
                    rawLog.add(
                        "Supported PID matrix reused from vehicle identification; " +
                            "duplicate 0100/0120/0140/0160 discovery skipped"
                    )
                    DiagnosticRawLogger.logAppEvent(
                        "SUPPORTED_PID_MATRIX_REUSED",
                        "Full diagnosis reused supported PID matrix from vehicle identification",
                        "vin=${vehicleInfoFromTransport.vin};pid_count=${supportedPids.size};transport=${ObdRuntimeSession.currentTransportKey()}"
                    )
                }

                rawLog.add(
                    tr(
                        "Unterstützte LiveData PIDs: ${supportedPids.size}",
                        "Supported LiveData PIDs: ${supportedPids.size}"
                    )
                )

                val initialLiveData = liveDataManager.readLiveData(
                    pidsHex = supportedPids,
                    allowDynamicSupportedPidFilter = true
                )

                // The snapshot is stored before its size is logged, so a failure while saving
                // skips the "saved" log line.
                DiagnosticSessionStore.saveFirstLiveDataSnapshot(initialLiveData)

                rawLog.add(
                    tr(
                        "LiveData Erst-Snapshot gespeichert: ${initialLiveData.size} Werte",
                        "Initial LiveData snapshot saved: ${initialLiveData.size} values"
                    )
                )
            } catch (e: Exception) {
                rawLog.add(
                    tr(
                        "LiveData Erst-Snapshot Fehler:",
                        "Initial LiveData snapshot error:"
                    )
                )

                // Exceptions without a message are logged as "Unknown error".
                rawLog.add(
                    e.message
                        ?: "Unknown error"
                )
            }

            // success is true even when the live-data snapshot above failed.
            return GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfoFromTransport,
                monitorStatus = monitorStatus,
                freezeFrame = freezeFrame,
                matchResult = matchResult,
                ecuSpecialValues = ecuSpecialValues,
                storedDtcs = storedDtcs,
                pendingDtcs = pendingDtcs,
                permanentDtcs = permanentDtcs,
                rawLog = rawLog
            )

        } catch (e: Exception) {
            rawLog.add(tr("USB/J2534 Diagnose Fehler:", "USB/J2534 diagnosis error:"))

            rawLog.add(
                e.message
                    ?: "Unknown error"
            )

            // Only the log and error message are set here; all other fields keep the defaults of
            // GenericObdDiagnosticResult.
            return GenericObdDiagnosticResult(
                success = false,
                rawLog = rawLog,
                errorMessage = e.message ?: "Unknown error"
            )
        }
    }
}
