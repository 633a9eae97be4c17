package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4DiagnosticReader
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol

class GenericObdDiagnosticManager(
    private val context: Context
    ) {

        suspend fun runFullDiagnosis(): GenericObdDiagnosticResult {
        return runGenericDiagnosis()
    }

    /**
     * Refreshes only the DTC lists (and, for a MIU4 profile, the UDS DTC special values) and
     * carries everything else over from the first diagnosis result. Tries the diagnostic transport
     * first, then the ELM327 session.
     */
    suspend fun runDtcOnlyDiagnosis(): GenericObdDiagnosticResult {
        // Read once before any I/O. Every return below copies vehicle info, monitor status, freeze
        // frame and profile match from it, or uses empty defaults when no earlier result exists.
        val previous = DiagnosticSessionStore.getFirstDiagnosisResult()
        val log = mutableListOf<String>()

        log.add(tr("DTC Kurzdiagnose gestartet", "DTC-only diagnosis started"))

        try {
            val transport = ObdRuntimeSession.diagnosticTransport
            if (transport != null && transport.isOpen) {
                // All three requests on this path go out with this fixed protocol. It is not read
                // from the transport.
                val kline = DiagnosticProtocol.OBD_CAN_11BIT_500K

                val storedRaw = transportSendText(transport, "03", kline, 5_000L)
                log.add("03 RAW:")
                log.add(sanitizeObdRawText(storedRaw))

                val pendingRaw = transportSendText(transport, "07", kline, 5_000L)
                log.add("07 RAW:")
                log.add(sanitizeObdRawText(pendingRaw))

                val permanentRaw = transportSendText(transport, "0A", kline, 5_000L)
                log.add("0A RAW:")
                log.add(sanitizeObdRawText(permanentRaw))

                // Parsing runs only after all three requests, so the log lists the three raw
                // responses before any decoded entries.
                val stored = DtcParser.parse(storedRaw, DtcMode.STORED)
                val pending = DtcParser.parse(pendingRaw, DtcMode.PENDING)
                val permanent = DtcParser.parse(permanentRaw, DtcMode.PERMANENT)

                appendDecodedDtcLog("Stored", stored, log, storedRaw)
                appendDecodedDtcLog("Pending", pending, log, pendingRaw)
                appendDecodedDtcLog("Permanent", permanent, log, permanentRaw)

                // Without an earlier profile match this is GENERIC_OBD, so the MIU4 UDS snapshot
                // is skipped until a full diagnosis has matched that family.
                val detectedFamilyId =
                    previous?.ecuProfileMatch?.familyId ?: EcuFamilyId.GENERIC_OBD

                val updatedSpecialValues =
                    if (detectedFamilyId == EcuFamilyId.MAGNETI_MARELLI_MIU4) {
                        Miu4DiagnosticReader.readCurrentUdsDtcSnapshot(
                            context = context,
                            log = log
                        )
                    } else {
                        emptyList()
                    }

                // For non-MIU4 families `updated` is empty, so the result keeps the previous
                // special values as merged with nothing.
                val mergedSpecialValues = mergeUpdatedDtcSpecialValues(
                    current = previous?.ecuSpecialValues.orEmpty(),
                    updated = updatedSpecialValues
                )

                return GenericObdDiagnosticResult(
                    connected = true,
                    vehicleInfo = previous?.vehicleInfo ?: ObdVehicleInfo(),
                    monitorStatus = previous?.monitorStatus ?: ObdMonitorStatus(),
                    freezeFrame = previous?.freezeFrame ?: ObdFreezeFrameData(),
                    ecuProfileMatch = previous?.ecuProfileMatch ?: EcuProfileMatchResult(),
                    ecuSpecialValues = mergedSpecialValues,
                    storedDtcs = stored,
                    pendingDtcs = pending,
                    permanentDtcs = permanent,
                    rawLog = log
                )
            }

            // Reached only when there is no transport or it is not open.
            val elm = ObdRuntimeSession.elm327Session

            // These early returns leave all three DTC lists out of the result and send no
            // commands.
            if (elm == null) {
                return GenericObdDiagnosticResult(
                    connected = false,
                    vehicleInfo = previous?.vehicleInfo ?: ObdVehicleInfo(),
                    monitorStatus = previous?.monitorStatus ?: ObdMonitorStatus(),
                    freezeFrame = previous?.freezeFrame ?: ObdFreezeFrameData(),
                    ecuProfileMatch = previous?.ecuProfileMatch ?: EcuProfileMatchResult(),
                    ecuSpecialValues = previous?.ecuSpecialValues.orEmpty(),
                    rawLog = log,
                    errorMessage = tr(
                        "Keine aktive OBD Verbindung.",
                        "No active OBD connection."
                    )
                )
            }

            if (!elm.isConnected) {
                return GenericObdDiagnosticResult(
                    connected = false,
                    vehicleInfo = previous?.vehicleInfo ?: ObdVehicleInfo(),
                    monitorStatus = previous?.monitorStatus ?: ObdMonitorStatus(),
                    freezeFrame = previous?.freezeFrame ?: ObdFreezeFrameData(),
                    ecuProfileMatch = previous?.ecuProfileMatch ?: EcuProfileMatchResult(),
                    ecuSpecialValues = previous?.ecuSpecialValues.orEmpty(),
                    rawLog = log,
                    errorMessage = tr(
                        "OBD Verbindung getrennt.",
                        "OBD connection disconnected."
                    )
                )
            }

            // This path uses a 4 s timeout per request, against 5 s on the transport path. A
            // failed send throws into the catch below rather than returning.
            val storedRaw = elm.send(
                command = Elm327Command(
                    "03",
                    "Stored DTC refresh",
                    4_000L,
                    1
                )
            )
            log.add("03 RAW:")
            log.add(sanitizeObdRawText(storedRaw.rawResponse))

            val pendingRaw = elm.send(
                command = Elm327Command(
                    "07",
                    "Pending DTC refresh",
                    4_000L,
                    1
                )
            )
            log.add("07 RAW:")
            log.add(sanitizeObdRawText(pendingRaw.rawResponse))

            val permanentRaw = elm.send(
                command = Elm327Command(
                    "0A",
                    "Permanent DTC refresh",
                    4_000L,
                    1
                )
            )
            log.add("0A RAW:")
            log.add(sanitizeObdRawText(permanentRaw.rawResponse))

            val stored = DtcParser.parse(storedRaw.rawResponse, DtcMode.STORED)
            val pending = DtcParser.parse(pendingRaw.rawResponse, DtcMode.PENDING)
            val permanent = DtcParser.parse(permanentRaw.rawResponse, DtcMode.PERMANENT)

            appendDecodedDtcLog("Stored", stored, log, storedRaw.rawResponse)
            appendDecodedDtcLog("Pending", pending, log, pendingRaw.rawResponse)
            appendDecodedDtcLog("Permanent", permanent, log, permanentRaw.rawResponse)

            // Same family rule as the transport path: MIU4 is recognised only from the stored
            // profile match.
            val detectedFamilyId =
                previous?.ecuProfileMatch?.familyId ?: EcuFamilyId.GENERIC_OBD

            val updatedSpecialValues =
                if (detectedFamilyId == EcuFamilyId.MAGNETI_MARELLI_MIU4) {
                    Miu4DiagnosticReader.readCurrentUdsDtcSnapshot(
                        context = context,
                        log = log
                    )
                } else {
                    emptyList()
                }

            val mergedSpecialValues = mergeUpdatedDtcSpecialValues(
                current = previous?.ecuSpecialValues.orEmpty(),
                updated = updatedSpecialValues
            )

            return GenericObdDiagnosticResult(
                connected = true,
                vehicleInfo = previous?.vehicleInfo ?: ObdVehicleInfo(),
                monitorStatus = previous?.monitorStatus ?: ObdMonitorStatus(),
                freezeFrame = previous?.freezeFrame ?: ObdFreezeFrameData(),
                ecuProfileMatch = previous?.ecuProfileMatch ?: EcuProfileMatchResult(),
                ecuSpecialValues = mergedSpecialValues,
                storedDtcs = stored,
                pendingDtcs = pending,
                permanentDtcs = permanent,
                rawLog = log
            )
        } catch (e: Exception) {
            // Any exception from sending, parsing or the MIU4 read ends here. The log keeps every
            // line added before the failure. Special values revert to the previous ones, so a
            // partial MIU4 read is dropped.
            log.add(tr("DTC Kurzdiagnose Fehler:", "DTC-only diagnosis error:"))
            log.add(e.message ?: "Unknown error")

            // Reported as not connected even when the link is still open, because only the
            // exception message is known here.
            return GenericObdDiagnosticResult(
                connected = false,
                vehicleInfo = previous?.vehicleInfo ?: ObdVehicleInfo(),
                monitorStatus = previous?.monitorStatus ?: ObdMonitorStatus(),
                freezeFrame = previous?.freezeFrame ?: ObdFreezeFrameData(),
                ecuProfileMatch = previous?.ecuProfileMatch ?: EcuProfileMatchResult(),
                ecuSpecialValues = previous?.ecuSpecialValues.orEmpty(),
                rawLog = log,
                errorMessage = e.message ?: "Unknown error"
            )
        }
    }

}
