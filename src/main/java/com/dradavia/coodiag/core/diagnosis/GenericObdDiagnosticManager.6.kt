package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionEngine
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionGuard
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDefinitions
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cFamilyProfile
import com.dradavia.coodiag.core.ecuprofile.toEcuIdentificationData
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupCoordinator
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.transport.DiagnosticTransport

/**
 * Runs a quick diagnosis over a DiagnosticTransport and collects its progress in logLines. context
 * may be null; the manufacturer lookup and the ECU prediction are then skipped.
 */
class GenericObdDiagnosticManager(
    private val context: Context? = null
) {

    /**
     * The order of steps matters. A requested SX 2T TBI selection is handled before anything is
     * read from the vehicle. The automatic SX check needs vehicle info first. The Vespa check runs
     * before any 01/03/07/0A request is sent. Exceptions never escape; they come back as
     * success=false with the lines logged so far.
     */
    private suspend fun runQuickDiagnosisWithTransport(
        transport: DiagnosticTransport
    ): GenericObdDiagnosticResult {

        val logLines = mutableListOf<String>()

        return try {
            logLines.add(
                tr(
                    "Schnelldiagnose über COODIAG USB / J2534 gestartet",
                    "Quick diagnosis via COODIAG USB / J2534 started"
                )
            )

            logLines.add(
                "Transport: ${transport.capabilities.displayName}"
            )

            val protocol = preferredTransportProtocol(
                transport = transport
            )

            logLines.add(
                "Protocol: $protocol"
            )

            val requestedSx2tTbi =
                requestedSx2tTbiSelection()

            // Checked before readVehicleInfoWithTransport, so a requested SX session sends no
            // Generic OBD PID discovery traffic. info stays null on this path.
            if (requestedSx2tTbi.active) {
                logLines.add(
                    "SX 2T TBI selected (" +
                        requestedSx2tTbi.source.name +
                        "): switching USB/J2534 quick diagnosis to SX Special Mode 1 before Generic OBD PID discovery"
                )

                return runSx2tTbiSpecialDiagnosis(
                    titleDe = "SX 2T TBI USB Spezial-Schnelldiagnose",
                    titleEn = "SX 2T TBI USB special quick diagnosis",
                    selection = requestedSx2tTbi,
                    logLines = logLines
                )
            }

            val vehicleInfo = readVehicleInfoWithTransport(
                transport = transport,
                protocol = protocol,
                logLines = logLines
            )

            val automaticSx2tTbi =
                automaticSx2tTbiSelection(vehicleInfo)

            // Unlike the requested path, the detected vehicle info is passed on, so its VIN can
            // fill in a blank selection VIN.
            if (automaticSx2tTbi != null) {
                logLines.add(
                    "Supported KTM SX vehicle and M4C catalog family recognized; switching USB/J2534 to SX Special Mode 1 (" +
                        automaticSx2tTbi.source.name + ")"
                )

                return runSx2tTbiSpecialDiagnosis(
                    titleDe = "Automatisch erkannte SX 2T TBI USB Spezial-Schnelldiagnose",
                    titleEn = "Automatically detected SX 2T TBI USB special quick diagnosis",
                    selection = automaticSx2tTbi,
                    info = vehicleInfo,
                    logLines = logLines
                )
            }

            if (vehicleInfo.vin.isNullOrBlank().not()) {
                logLines.add("VIN: ${vehicleInfo.vin}")
            } else {
                logLines.add(
                    tr(
                        "VIN nicht verfügbar",
                        "VIN not available"
                    )
                )
            }

            val ecuProfile = matchAndActivateEcuProfile(
                info = vehicleInfo,
                logLines = logLines
            )
            // Non-Vespa sessions return here, so no monitor or DTC request reaches them.
            if (!isVespaSession(vehicleInfo, ecuProfile)) {
                return vespaOnlyRejectedResult(
                    info = vehicleInfo,
                    result = ecuProfile,
                    logLines = logLines
                )
            }

            // Monitor status waits 3.5 s. The DTC modes below wait 5 s each.
            val monitorSend01 = transportSendText(
                transport = transport,
                command = "0101",
                protocol = protocol,
                delayMs = 3_500
            )
            logLines.add("0101 RAW:")
            logLines.add(sanitizeObdRawText(monitorSend01))
            val monitorStatus = parseMonitorStatus(monitorSend01)

            val storedSend = transportSendText(transport, "03", protocol, 5_000)
            logLines.add("03 RAW:")
            logLines.add(sanitizeObdRawText(storedSend))

            val pendingSend = transportSendText(transport, "07", protocol, 5_000)
            logLines.add("07 RAW:")
            logLines.add(sanitizeObdRawText(pendingSend))

            val permanentSend = transportSendText(transport, "0A", protocol, 5_000)
            logLines.add("0A RAW:")
            logLines.add(sanitizeObdRawText(permanentSend))

            // Parsing runs only after all three raw responses are logged. If a parser throws, the
            // catch branch still returns the raw text in logLines.
            val stored = DtcParser.parse(storedSend, DtcMode.STORED)
            val pending = DtcParser.parse(pendingSend, DtcMode.PENDING)
            val permanent = DtcParser.parse(permanentSend, DtcMode.PERMANENT)

            appendDecodedDtcLog(
                title = "Stored",
                dtcs = stored,
                logLines = logLines,
                rawResponse = storedSend
            )
            appendDecodedDtcLog(
                title = "Pending",
                dtcs = pending,
                logLines = logLines,
                rawResponse = pendingSend
            )
            appendDecodedDtcLog(
                title = "Permanent",
                dtcs = permanent,
                logLines = logLines,
                rawResponse = permanentSend
            )

            // This path reads no freeze frame or special values, so those fields are empty.
            return GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrame = ObdFreezeFrameData(),
                ecuProfileMatch = ecuProfile,
                specialValues = emptyList(),
                storedDtcs = stored,
                pendingDtcs = pending,
                permanentDtcs = permanent,
                logLines = logLines
            )

        } catch (exception: Exception) {
            // logLines keeps everything gathered before the failure. A null exception message
            // becomes "Unknown error".
            logLines.add(
                tr(
                    "USB/J2534 Schnelldiagnose Fehler:",
                    "USB/J2534 quick diagnosis error:"
                )
            )
            logLines.add(
                exception.message ?: "Unknown error"
            )

            GenericObdDiagnosticResult(
                success = false,
                logLines = logLines,
                errorMessage = exception.message ?: "Unknown error"
            )
        }
    }

    /**
     * SX Special Mode 1 path over the M4C UDS reader. success is true only when a positive UDS
     * response and an M4C identity match are both present.
     */
    private suspend fun runSx2tTbiSpecialDiagnosis(
        titleDe: String,
        titleEn: String,
        selection: Sx2tTbiSessionSelection,
        info: ObdVehicleInfo? = null,
        logLines: MutableList<String>
    ): GenericObdDiagnosticResult {
        return try {
            // Saved first, so the selection is already stored even if a later step throws.
            DiagnosticSessionStore.saveSx2tTbiSessionSelection(selection)
            logLines.add(tr(titleDe, titleEn))
            logLines.add("SX Special Mode 1 selection source: ${selection.source.name}")
            logLines.add("SX Special Mode 1: CAN 11-bit 500 kbit/s, ISO-TP/UDS, physical 0x7E0, expected response 0x7E8")

            // The selection VIN wins. A blank one falls back to the detected VIN, then to an empty
            // string.
            val vinForWorkflow = selection.vin
                .ifBlank { info?.vin.orEmpty() }
            DiagnosticRawLogger.logAppEvent(
                type = "SX_SPECIAL_VERIFICATION_STARTED",
                title = "SX 2T TBI M4C live verification started",
                details = "source=${selection.source.name};vin=$vinForWorkflow;live_confirmation_required=true"
            )

            logLines.add(
                "SX Special Mode 1: Generic OBD Mode-01 PID discovery intentionally skipped; " +
                    "M4C UDS DID/DTC path is authoritative"
            )

            // Early lookup only when detected info carries a non-blank VIN and context exists. A
            // second lookup at the end uses the VIN resolved after the M4C read.
            info?.takeIf { it.vin.isNullOrBlank().not() }?.let { verifiedInfo ->
                context?.let { safeContext ->
                    ManufacturerLookupCoordinator.requestIfEligible(
                        context = safeContext,
                        vin = verifiedInfo.vin,
                        identification = verifiedInfo.toEcuIdentificationData()
                    )
                }
            }

            // The adapter is configured for Special Mode 1 before any M4C data is read.
            configureElmForSx2tTbiSpecialMode(logLines)

            val baseMatch = sx2tTbiSpecialMatch(selection)
            val specialValues = M4cDiagnosticReader.readSafeM4cData(
                context = context,
                logLines = logLines
            )
            // Stored before identity is evaluated, so the values are kept even when the identity
            // is not confirmed.
            DiagnosticSessionStore.saveEcuSpecialValues(specialValues)

            val resolvedInfo = mergeSx2tTbiVehicleInfo(
                detectedInfo = info,
                scannerProvidedInfo = buildSx2tTbiVehicleInfo(specialValues)
            )
            val identification = resolvedInfo.toEcuIdentificationData()

            // Without a context the prediction is VehicleEcuPrediction.NONE, which is still saved
            // and passed to the guard.
            val prediction = context?.let { safeContext ->
                VehicleEcuPredictionEngine.predict(
                    context = safeContext,
                    identification = identification,
                    manufacturerResult = DiagnosticSessionStore.manufacturerLookupResult
                )
            } ?: VehicleEcuPrediction.NONE
            DiagnosticSessionStore.saveEcuProfilePrediction(prediction)

            val positiveUdsScannerAccess = hasSx2tTbiPositiveUdsAccess(specialValues)
            val m4cMatch = M4cFamilyProfile.match(identification)
            // A positive UDS response alone only shows transport access; the M4C identity
            // must also match before the special mode counts as confirmed.
            val specialModeM4cConfirmed = positiveUdsScannerAccess && m4cMatch.matched

            val selectedMatch = if (specialModeM4cConfirmed) {
                // Confidence takes the higher of both matches. Reasons from both are merged and
                // deduplicated, e.g. a reason present in both lists appears once.
                baseMatch.copy(
                    confidence = maxOf(baseMatch.confidence, m4cMatch.confidence),
                    reasons = (baseMatch.reasons + m4cMatch.reasons +
                        "SX Special Mode M4C identity confirmed by exact ECU type/application evidence").distinct()
                )
            } else {
                sx2tTbiUnconfirmedIdentityMatch(
                    selection = selection,
                    positiveUdsScannerAccess = positiveUdsScannerAccess,
                    m4cIdentityReasons = m4cMatch.reasons
                )
            }
            // Applied to both the confirmed and the unconfirmed match. The runtime and the session
            // store then hold the same guarded result.
            val queryValidatedMatch = VehicleEcuPredictionGuard.applyToSelected(selectedMatch, prediction)

            EcuProfileRuntime.setActiveMatch(queryValidatedMatch)
            DiagnosticSessionStore.saveActiveEcuProfile(queryValidatedMatch)

            context?.let { safeContext ->
                ManufacturerLookupCoordinator.requestIfEligible(
                    context = safeContext,
                    vin = resolvedInfo.vin,
                    identification = identification
                )
            }

            // The logged results always name the M4C family. An unmatched result is relabelled as
            // EcuFamilyId.M4C / "Vitesco M4C" so the log shows which family was tested.
            DiagnosticRawLogger.logProfileEvaluation(
                identification = identification.copy(
                    model = "KTM SX 2T TBI",
                    rawResponses = identification.rawResponses +
                        "SX Special Mode 1 ${selection.source.name} M4C CAN/UDS path"
                ),
                active = queryValidatedMatch,
                results = listOf(if (m4cMatch.matched) m4cMatch else m4cMatch.copy(
                    family = EcuFamilyId.M4C,
                    displayName = "Vitesco M4C"
                )),
                prediction = prediction
            )

            // service_unlocked is logged with the same value as m4c_identity_confirmed.
            DiagnosticRawLogger.logAppEvent(
                type = if (specialModeM4cConfirmed) {
                    "SX_SPECIAL_VERIFICATION_CONFIRMED"
                } else {
                    "SX_SPECIAL_VERIFICATION_NOT_CONFIRMED"
                },
                title = if (specialModeM4cConfirmed) {
                    "SX 2T TBI Vitesco M4C identity live-confirmed"
                } else {
                    "SX 2T TBI vehicle selected, but Vitesco M4C identity was not live-confirmed"
                },
                details = "source=${selection.source.name};uds_positive=$positiveUdsScannerAccess;" +
                    "m4c_identity_confirmed=$specialModeM4cConfirmed;" +
                    "service_unlocked=$specialModeM4cConfirmed"
            )

            val summary = listOf(
                "SX 2T TBI Special Mode 1 active (${selection.source.name})",
                "SX Special Mode 1 positive UDS transport response: $positiveUdsScannerAccess",
                "SX Special Mode 1 confirmed M4C identity: $specialModeM4cConfirmed",
                "UDS identification DIDs: " +
                    M4cDefinitions.canUdsIdentificationDids.joinToString(", "),
                "UDS current-data DIDs: " +
                    M4cDefinitions.currentDataDids.joinToString(", "),
                "UDS DTC requests: " +
                    M4cDefinitions.udsDtcReadRequests.joinToString(", ")
            )

            summary.forEach { line ->
                logLines.add(line)
            }

            // This path returns no monitor status or DTCs. errorMessage is an empty string when
            // confirmed and an explanation otherwise.
            GenericObdDiagnosticResult(
                success = specialModeM4cConfirmed,
                vehicleInfo = resolvedInfo,
                monitorStatus = ObdMonitorStatus(),
                freezeFrame = ObdFreezeFrameData(),
                ecuProfileMatch = queryValidatedMatch,
                specialValues = specialValues,
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                logLines = logLines,
                errorMessage = if (specialModeM4cConfirmed) "" else {
                    tr(
                        "SX 2T TBI Spezialmodus: M4C-Identität wurde nicht eindeutig durch F110/F111 beziehungsweise bestätigte Softwaredaten nachgewiesen.",
                        "SX 2T TBI special mode: M4C identity was not conclusively confirmed by F110/F111 or confirmed software data."
                    )
                }
            )
        } catch (exception: Exception) {
            // This catch does not clear the selection saved at the start. Any values saved before
            // the failure are not reset here either.
            logLines.add(
                tr(
                    "SX 2T TBI Spezialdiagnose Fehler:",
                    "SX 2T TBI special diagnosis error:"
                )
            )
            logLines.add(exception.message ?: "Unknown error")

            GenericObdDiagnosticResult(
                success = false,
                logLines = logLines,
                errorMessage = exception.message ?: "Unknown error"
            )
        }
    }

}
