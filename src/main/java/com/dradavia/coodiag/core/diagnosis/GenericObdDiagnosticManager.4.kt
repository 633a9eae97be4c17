package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.prediction.Mode09VinCatalogRecovery
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSelectionSource
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import java.util.LinkedHashSet
import java.util.Locale

class GenericObdDiagnosticManager(
    private val context: Context? = null,
    private val udsHeaderFamilies: Set<EcuFamilyId> = emptySet()
) {
    /**
     * Queries the Mode 09 info types the 0900 reply lists, then walks the Mode 01 supported-PID
     * ranges. Short log lines are appended to raw, and the full replies are kept in the returned
     * info.
     */
    private fun readVehicleInfoWithTransport(transport: DiagnosticTransport, protocol: DiagnosticProtocol, raw: MutableList<String>): ObdVehicleInfo {
        // An empty supported list means the ECU did not report its info types, so every one is tried.
        fun shouldReadMode09(mode09Supported: List<String>, pid: String): Boolean {
            if (mode09Supported.isEmpty()) return true
            return pid.uppercase(Locale.ROOT) in mode09Supported
        }

        val mode09Supported = transportSendText(transport, "0900", protocol, 4000)
        val mode09Supported2 = parseTransportSupportedInfoTypes(mode09Supported)
        // An info type missing from a non-empty supported list is never sent, and its text stays
        // empty.
        val read = { pid: String, timeout: Long -> if (shouldReadMode09(mode09Supported2, pid)) transportSendText(transport, "09$pid", protocol, timeout) else "" }
        val vinCountText = read("01", 4000)
        val vinText = read("02", 5000)
        val ignitionCountersText = read("03", 4000)
        val calibrationIdText = read("04", 5000)
        val infoType05Text = read("05", 4000)
        val cvnText = read("06", 5000)
        val performanceText = read("08", 5000)
        val ecuNameText = read("0A", 5000)
        val pcbVersionText = read("0B", 5000)
        val obdSupported00 = transportSendText(transport, "0100", protocol, 4000)
        val supportedPids00 = parseTransportSupportedPids(obdSupported00, "0100")
        // PID 20 in the 0100 reply marks the 0120 range as available, and 40 and 60 do the same
        // for the next ranges. A skipped range yields empty text, which stops the chain there.
        val obdSupported20 = if ("20" in supportedPids00) transportSendText(transport, "0120", protocol, 4000) else ""
        val supportedPids20 = parseTransportSupportedPids(obdSupported20, "0120")
        val obdSupported40 = if ("40" in supportedPids20) transportSendText(transport, "0140", protocol, 4000) else ""
        val supportedPids40 = parseTransportSupportedPids(obdSupported40, "0140")
        val obdSupported60 = if ("60" in supportedPids40) transportSendText(transport, "0160", protocol, 4000) else ""
        // Only these requests get a short log line. All fourteen replies, including the skipped
        // ones, go into raw2.
        raw += "0900 RAW: ${mode09Supported.sanitizeObdRawText()}"
        raw += "0902 RAW: ${vinText.sanitizeObdRawText()}"
        raw += "0904 RAW: ${calibrationIdText.sanitizeObdRawText()}"
        raw += "0906 RAW: ${cvnText.sanitizeObdRawText()}"
        raw += "090A RAW: ${ecuNameText.sanitizeObdRawText()}"
        raw += "0100 RAW: ${obdSupported00.sanitizeObdRawText()}"
        raw += "0120 RAW: ${obdSupported20.sanitizeObdRawText()}"
        raw += "0140 RAW: ${obdSupported40.sanitizeObdRawText()}"
        raw += "0160 RAW: ${obdSupported60.sanitizeObdRawText()}"

        // parsedVin is empty when no resolution comes back.
        val recoveredVinResolution = Mode09VinCatalogRecovery.resolve(context, vinText)
        val parsedVin = recoveredVinResolution?.vin.orEmpty()
        // The catalog match is reported only when the VIN was actually recovered from the catalog,
        // not read as-is.
        recoveredVinResolution?.takeIf { it.recoveredFromCatalog }?.let { resolution ->
            val catalogRecord = resolution.catalogRecord
            raw += buildString {
                append("Mode09 VIN repaired by unique exact VIN/catalog hash match: ")
                append(resolution.vin)
                append(" | raw=")
                append(resolution.rawPayloadHex)
                if (catalogRecord != null) {
                    append(" | vehicle=")
                    append(catalogRecord.vehicleModel)
                    append(" | MY=")
                    append(catalogRecord.modelYear ?: "-")
                    append(" | expected ECU=")
                    append(catalogRecord.engineEcuTypes.joinToString("/"))
                }
            }
            DiagnosticRawLogger.logAppEvent(
                "MODE09_VIN_EXACT_CATALOG_RECOVERY",
                "Mode 09 VIN recovered from a unique exact VIN/catalog hash match",
                buildString {
                    // The event detail uses ';' and '=' as field separators, so list values are
                    // joined with '|'. An unknown model year becomes an empty field here, while
                    // the raw line shows '-'.
                    append("vin=")
                    append(resolution.vin)
                    append(";raw_payload=")
                    append(resolution.rawPayloadHex)
                    if (catalogRecord != null) {
                        append(";vehicle_model=")
                        append(catalogRecord.vehicleModel)
                        append(";model_year=")
                        append(catalogRecord.modelYear ?: "")
                        append(";expected_ecu_types=")
                        append(catalogRecord.engineEcuTypes.joinToString("|"))
                    }
                }
            )
        }
        val calibrationIdAscii = parseTransportAsciiInfoType(calibrationIdText, "04")
        val ecuName = parseTransportAsciiInfoType(ecuNameText, "0A")
        val cvnHex = parseTransportHexInfoType(cvnText, "06")
        // Blank results are dropped, so these lists are empty rather than holding an empty string.
        val calibrationIds = listOf(calibrationIdAscii).filter { it.isNotBlank() }
        val cvn = listOf(cvnHex).filter { it.isNotBlank() }
        val vinCount = parseTransportCountInfoType(vinCountText, "01")
        val ignitionCounters = parseTransportCountInfoType(ignitionCountersText, "03")
        val infoType05Count = parseTransportCountInfoType(infoType05Text, "05")
        val performanceCodes = listOf(parseTransportHexInfoType(performanceText, "08")).filter { it.isNotBlank() }
        val pcbVersion = parseTransportHexInfoType(pcbVersionText, "0B")
        // Only hex PID strings are kept, and unparsable ones are dropped. The set keeps first-seen
        // order and drops duplicates across the four ranges.
        val codesSupported = LinkedHashSet<Int>().apply { addAll(supportedPids00.mapNotNull { it.toIntOrNull(16) }); addAll(supportedPids20.mapNotNull { it.toIntOrNull(16) }); addAll(supportedPids40.mapNotNull { it.toIntOrNull(16) }); addAll(parseTransportSupportedPids(obdSupported60, "0160").mapNotNull { it.toIntOrNull(16) }) }
        // Any non-blank 0100 text counts as a Mode 01 response, without checking what it says.
        val mode01Responded = obdSupported00.isNotBlank()
        val raw2 = arrayListOf(
            rawLine("0900", mode09Supported),
            rawLine("0901", vinCountText),
            rawLine("0902", vinText),
            rawLine("0903", ignitionCountersText),
            rawLine("0904", calibrationIdText),
            rawLine("0905", infoType05Text),
            rawLine("0906", cvnText),
            rawLine("0908", performanceText),
            rawLine("090A", ecuNameText),
            rawLine("090B", pcbVersionText),
            rawLine("0100", obdSupported00),
            rawLine("0120", obdSupported20),
            rawLine("0140", obdSupported40),
            rawLine("0160", obdSupported60)
        )
        val parsedInfo = ObdVehicleInfo(
            parsedVin,
            calibrationIds,
            cvn,
            mode09Supported2,
            vinCount,
            ignitionCounters,
            infoType05Count,
            ecuName,
            performanceCodes,
            pcbVersion,
            codesSupported,
            mode01Responded,
            raw2
        )
        raw += "USB/J2534 profile safety: manufacturer-specific identity preflights skipped until an ECU family is confirmed"
        return parsedInfo
    }

    /**
     * An exact display-name match forces and stores a manual SX 2T TBI selection. Any other name
     * clears a selection that came from manual settings, so it does not carry over, and otherwise
     * keeps the stored one.
     */
    private fun requestedSx2tTbiSelection(): Sx2tTbiSessionSelection {
        val displayName = context?.let { SettingsStore.load(it).motorcycleDisplayName() } ?: ""
        return if (displayName == "KTM SX 2T TBI") {
            Sx2tTbiSessionSelection.manual().also(DiagnosticSessionStore::saveSx2tTbiSessionSelection)
        } else {
            if (DiagnosticSessionStore.currentSx2tTbiSessionSelection().source == Sx2tTbiSelectionSource.MANUAL_SETTINGS) {
                DiagnosticSessionStore.saveSx2tTbiSessionSelection(Sx2tTbiSessionSelection.NONE)
                DiagnosticSessionStore.saveEcuProfilePrediction(DiagnosticSessionStore.ecuProfilePrediction)
            }
            DiagnosticSessionStore.currentSx2tTbiSessionSelection()
        }
    }

    // Closes the UDS session on the physical ECU and puts the adapter back to functional OBD addressing.
    private suspend fun restoreElmToFunctionalObdIfNeeded(
        selectedFamily: EcuFamilyId,
        raw: MutableList<String>
    ) {
        // Only families in udsHeaderFamilies had their header changed, and it is only done when a
        // connected ELM327 session exists.
        if (selectedFamily !in udsHeaderFamilies) return
        val session = ObdRuntimeSession.elm327Session ?: return
        if (!session.isConnected) return
        // The order matters. 1001 must go to the physical header 7E0 so the ECU leaves its UDS
        // session, and only then is functional 7DF restored for generic OBD requests.
        try {
            listOf(
                Elm327Command("ATSH7E0", "Set physical ECU header before UDS session close", 3_000, 0),
                Elm327Command("1001", "Return physical ECU to UDS default session before generic OBD", 4_000, 0),
                Elm327Command("ATSH7DF", "Restore functional OBD header before generic OBD", 3_000, 0),
                Elm327Command("ATH0", "Headers off before generic OBD", 3_000, 0),
                Elm327Command("ATCAF1", "CAN auto formatting on before generic OBD", 3_000, 0)
            ).forEach { command ->
                val response = session.send(command)
                raw += "${command.command} RESTORE RAW: ${response.rawResponse.sanitizeObdRawText()}"
            }
        } catch (throwable: Exception) {
            raw += "OBD restore warning: ${throwable.message ?: "unknown"}"
        }
    }

}
