package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatcher
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.toEcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionEngine
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupCoordinator
import com.dradavia.coodiag.core.obd.ObdMonitorItem
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.vespaknowledge.VespaDiscoveryCapture
import java.util.Locale

/**
 * The context is optional. Without it, prediction falls back to NONE, the manufacturer lookup is
 * skipped, and isEnglish() is always false.
 */
class GenericObdDiagnosticManager(private val context: Context? = null) {

    private fun matchAndActivateEcuProfile(
        info: ObdVehicleInfo,
        log: MutableList<String>
    ): EcuProfileMatchResult {
        val identityData: EcuIdentificationData?
        val candidates: List<com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchCandidate>

        // An open USB/J2534 transport with no positive identification skips prediction and
        // matching entirely. identityData stays null, so the profile evaluation log below is also
        // skipped.
        val prematchResultRaw = if (isUsbDiagnosticTransportActive() && !hasRealPositiveVehicleIdentification(info)) {
            log.add("USB/J2534 profile guard: no positive ECU identification received; ignoring stale profile hints")
            identityData = null
            candidates = emptyList()
            genericUsbNoIdentificationMatch()
        } else {
            val identity = info.toEcuIdentificationData()
            identityData = identity
            // With no context, matching proceeds on VehicleEcuPrediction.NONE.
            val prematchPrediction = context?.let {
                VehicleEcuPredictionEngine.predict(
                    it,
                    identity,
                    DiagnosticSessionStore.manufacturerLookupResult
                )
            } ?: VehicleEcuPrediction.NONE
            // Saved here because the evaluation log below reads the prediction back from the
            // session store rather than from this local.
            DiagnosticSessionStore.saveEcuProfilePrediction(prematchPrediction)
            candidates = EcuProfileMatcher.evaluateCandidates(identity, prematchPrediction)
            EcuProfileMatcher.match(
                identity,
                prematchPrediction
            )
        }
        // Applied to the results of both branches, including the forced Generic result.
        val prematchResult = applyManualM4cTbiFallbackIfGeneric(prematchResultRaw, info, log)

        // The runtime and the session store receive the same result before any lookup or logging
        // runs.
        EcuProfileRuntime.setActiveMatch(prematchResult)
        DiagnosticSessionStore.saveActiveEcuProfile(prematchResult)
        context?.let {
            ManufacturerLookupCoordinator.requestIfEligible(
                it,
                info.vin,
                identityData ?: info.toEcuIdentificationData()
            )
        }
        identityData?.let { identity ->
            DiagnosticRawLogger.logProfileEvaluation(
                identity,
                prematchResult,
                candidates,
                DiagnosticSessionStore.ecuProfilePrediction
            )
        }

        val profileName = prematchResult.combinedDisplayName()
        log.add(tr("ECU Profil: $profileName (${prematchResult.confidence}%)", "ECU profile: $profileName (${prematchResult.confidence}%)"))
        prematchResult.reasons.forEach { reason ->
            log.add("ECU match: $reason")
        }
        VespaDiscoveryCapture.appendPassiveCapture(context, info, prematchResult, log)
        return prematchResult
    }

    private fun isVespaSession(
        info: ObdVehicleInfo,
        ecuProfileResult: EcuProfileMatchResult
    ): Boolean {
        if (
            ecuProfileResult.familyId == EcuFamilyId.MAGNETI_MARELLI_MIU4 ||
            ecuProfileResult.familyId == EcuFamilyId.VESPA_GTS_125_BOSCH_EMS
        ) {
            return true
        }
        // This is the whole trimmed VIN, not only its tail; only the prefix is tested.
        val vinTail = info.vin.trim().uppercase(Locale.US)
        if (vinTail.startsWith("ZAP")) {
            return true
        }
        // Fields are joined with spaces so that, for these space-free markers, a match cannot be
        // formed across the end of one field and the start of the next.
        val marker = buildString {
            append(info.ecuName).append(' ')
            append(info.calibrationIds.joinToString(" ")).append(' ')
            append(info.rawResponses.joinToString(" "))
        }.uppercase(Locale.US)
        return marker.contains("VESPA") ||
            marker.contains("PIAGGIO") ||
            marker.contains("MIU4") ||
            marker.contains("MIUG4") ||
            marker.contains("MIUG3") ||
            marker.contains("MIUG2") ||
            marker.contains("PGN04") ||
            marker.contains("PGR04") ||
            marker.contains("PGQ16") ||
            marker.contains("PGU09") ||
            marker.contains("PGT10") ||
            marker.contains("PGS02") ||
            marker.contains("PGS05") ||
            marker.contains("PGS06") ||
            marker.contains("GP05") ||
            marker.contains("5835M")
    }

    private fun isEnglish(): Boolean = context?.resources?.configuration?.locales?.get(0)?.language == "en"

    /**
     * A bare ">" prompt counts as no data only when it is the entire response.
     */
    private fun isNoDataTerminalResponse(response: String): Boolean {
        val normalized = response.uppercase(Locale.US)
        return normalized.isBlank() ||
            normalized.contains("NO DATA") ||
            normalized.contains("NO RESPONSE") ||
            normalized == ">"
    }

    private fun isObdConnectionAlive(): Boolean {
        val transport = ObdRuntimeSession.diagnosticTransport
        // Either an open transport or a connected ELM327 session is enough.
        if (transport != null && transport.isOpen) return true
        val elmSession = ObdRuntimeSession.elm327Session
        return elmSession != null && elmSession.isConnected
    }

    private fun isUsbDiagnosticTransportActive(): Boolean {
        val transport = ObdRuntimeSession.diagnosticTransport ?: return false
        if (!transport.isOpen) return false
        val profile = ObdRuntimeSession.usbInternalProfile.uppercase(Locale.US)
        val adapter = ObdRuntimeSession.adapterName.uppercase(Locale.US)
        val transportName = transport.capabilities.displayName.uppercase(Locale.US)
        // This is a substring match on uppercased names, so any of the three sources containing a
        // marker is enough.
        return listOf("OPENPORT", "TACTRIX", "J2534", "COODIAG USB").any { marker ->
            marker in profile || marker in adapter || marker in transportName
        }
    }

    private fun genericUsbNoIdentificationMatch(): EcuProfileMatchResult =
        EcuProfileMatchResult(
            EcuFamilyId.GENERIC_OBD,
            EcuVariantId.GENERIC,
            EcuFamilyId.GENERIC_OBD.displayName,
            EcuVariantId.GENERIC.displayName,
            0,
            false,
            false,
            listOf("USB/J2534 returned no positive ECU identification; profile forced to Generic to prevent stale/manual ECU-family fallback")
        )

    /**
     * VIN, calibration IDs and ECU name are trusted as soon as they are non-blank. Raw responses
     * count only if they contain none of the failure markers and at least one of the listed
     * identifiers.
     */
    private fun hasRealPositiveVehicleIdentification(info: ObdVehicleInfo): Boolean {
        if (!info.vin.isNullOrBlank()) return true
        if (info.calibrationIds.any { !it.isBlank() }) return true
        if (!info.ecuName.isNullOrBlank()) return true
        return info.rawResponses.any { raw ->
            val normalized = raw.uppercase(Locale.US)
            normalized.isNotBlank() &&
                !normalized.contains("NO RESPONSE") &&
                !normalized.contains("NEGATIVE_OR_FAILED") &&
                !normalized.contains("M3C USB FAST PATH") &&
                (normalized.contains("62F1") || normalized.contains("BOS") || normalized.contains("MSE6") ||
                    normalized.contains("UAES") || normalized.contains("CFMOTO") || normalized.contains("LCEP") ||
                    normalized.contains("F01R") || normalized.contains("F05H"))
        }
    }

    private fun hasCfmotoMse6Evidence(info: ObdVehicleInfo): Boolean {
        val calibration = info.calibrationIds.joinToString(" ").uppercase(Locale.US)
        val raw = info.rawResponses.joinToString(" ").uppercase(Locale.US)
        val vin = info.vin.uppercase(Locale.US)
        return vin.startsWith("LCE") ||
            calibration.contains("8811CF") ||
            calibration.contains("CF2450") ||
            raw.contains("CF2450") ||
            raw.contains("CF450") ||
            raw.contains("F01R00D4MP") ||
            raw.contains("F05H00015L")
    }

    private fun hasSx2tTbiPositiveUdsAccess(specialValues: List<EcuSpecialValue>): Boolean {
        return specialValues.any { special ->
            val compact = special.rawResponse.sanitizeObdRawText().uppercase(Locale.US).replace("\\s+".toRegex(), "")
            compact.contains("5001") ||
                compact.contains("5003") ||
                compact.contains("7E00") ||
                compact.contains("62F110") ||
                compact.contains("62F111") ||
                compact.contains("620101") ||
                compact.contains("5902")
        }
    }

    private fun mergeSx2tTbiVehicleInfo(
        existing: ObdVehicleInfo?,
        discovered: ObdVehicleInfo
    ): ObdVehicleInfo? {
        // Every field comes from discovered; only a blank VIN falls back to the existing one.
        if (existing == null) return discovered
        return discovered.copy(
            vin = if (discovered.vin.isNullOrBlank()) existing.vin else discovered.vin
        )
    }

    private fun mergeUpdatedDtcSpecialValues(
        current: List<EcuSpecialValue>,
        updates: List<EcuSpecialValue>
    ): List<EcuSpecialValue> {
        // An empty update keeps the old miu4_uds_dtc_ entries. Otherwise all of them (prefix
        // matched case-insensitively) are dropped and the updates are appended at the end.
        if (updates.isEmpty()) return current
        val updatedKeys = current.filterNot { it.key.startsWith("miu4_uds_dtc_", ignoreCase = true) }
        return updatedKeys + updates
    }

    private fun parseMonitorStatus(responseRaw: String): ObdMonitorStatus {
        val clean = responseRaw.uppercase()
            .replace(" ", "")
            .replace("\r", "")
            .replace("\n", "")
            .replace(">", "")
        
        // 41 01 response starts with 4101
        val idx = clean.indexOf("4101")
        if (idx == -1) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        val data = clean.substring(idx + 4)
        // At least 8 hex characters are needed, i.e. four data bytes after 4101.
        if (data.length < 8) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        // Non-hex pairs are dropped, which shifts later bytes, so the byte count is checked again.
        val bytes = data.chunked(2).mapNotNull { it.toIntOrNull(16) }
        if (bytes.size < 4) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        val b1 = bytes[0]
        val b2 = bytes[1]
        val b3 = bytes[2]
        val b4 = bytes[3]
        
        // Example: 41 01 83 07 65 04 gives b1=0x83, meaning the MIL is on with 3 DTCs.
        val milOn = (b1 and 0x80) != 0
        val dtcCount = b1 and 0x7F
        // The b2 bit that would mark a compression engine is not read, so the type is always
        // Spark.
        val type = "Spark"

        val list = mutableListOf<ObdMonitorItem>()
        
        // Continuous monitors: always available, a clear B2 bit means complete
        list.add(ObdMonitorItem("Misfire", true, (b2 and 0x01) == 0))
        list.add(ObdMonitorItem("Fuel System", true, (b2 and 0x02) == 0))
        list.add(ObdMonitorItem("Components", true, (b2 and 0x04) == 0))
        
        // B3 bits flag availability, a clear B4 bit means complete
        list.add(ObdMonitorItem("Catalyst", (b3 and 0x01) != 0, (b4 and 0x01) == 0))
        list.add(ObdMonitorItem("Heated Catalyst", (b3 and 0x02) != 0, (b4 and 0x02) == 0))
        list.add(ObdMonitorItem("EVAP", (b3 and 0x04) != 0, (b4 and 0x04) == 0))
        list.add(ObdMonitorItem("Secondary Air", (b3 and 0x08) != 0, (b4 and 0x08) == 0))
        list.add(ObdMonitorItem("O2 Sensor", (b3 and 0x10) != 0, (b4 and 0x10) == 0))
        list.add(ObdMonitorItem("O2 Heater", (b3 and 0x20) != 0, (b4 and 0x20) == 0))
        
        return ObdMonitorStatus(true, milOn, dtcCount, type, responseRaw, list)
    }

    private fun findTransportMode09ResponseIndex(bytes: List<Int>, infoTypeHex: String): Int {
        val requestedInfoType = infoTypeHex.toIntOrNull(16) ?: return -1
        // The range stops one short so that index + 1 is valid; an empty or one-byte list yields
        // -1. The first matching pair wins.
        return (0 until bytes.size - 1).firstOrNull { index ->
            bytes[index] == 0x49 && bytes[index + 1] == requestedInfoType
        } ?: -1
    }

    private fun parseTransportAsciiInfoType(rawResponse: String, infoTypeHex: String): String {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        // The payload starts after 0x49, the info type, and the count byte read at index + 2.
        if (index == -1 || bytes.size <= index + 3) return ""

        // Only printable ASCII 32..126 is kept, so padding and control bytes vanish.
        val payload = bytes.drop(index + 3)
            .filter { it in 32..126 }
            .map { it.toChar() }
            .joinToString("")
            .replace("\u0000", "")
            .trim()

        return payload
    }

    private fun parseTransportHexInfoType(rawResponse: String, infoTypeHex: String): String {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        if (index == -1 || bytes.size <= index + 3) return ""
        return bytes.drop(index + 3)
            .joinToString(" ") { value -> value.toString(16).padStart(2, '0').uppercase(Locale.US) }
            .trim()
    }

    private fun parseTransportCountInfoType(rawResponse: String, infoTypeHex: String): Int {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        if (index == -1 || bytes.size <= index + 2) return 0
        return bytes[index + 2]
    }

    private fun parseTransportSupportedInfoTypes(rawResponse: String): List<String> {
        val bytes = extractTransportHexBytes(rawResponse)
        val start = findTransportMode09ResponseIndex(bytes, "00")
        // Six bytes are needed: 0x49, 00 and a four-byte bitmap.
        if (start == -1 || bytes.size < start + 6) return emptyList()

        val bitmap = bytes.drop(start + 2).take(4)
        if (bitmap.size < 4) return emptyList()

        return buildList {
            // Bit 0 is the MSB of the first byte and maps to info type 01. For example, a first
            // byte of 0x54 yields "02", "04" and "06".
            for (bit in 0 until 32) {
                val byteIndex = bit / 8
                val bitIndex = 7 - (bit % 8)
                if ((bitmap[byteIndex] and (1 shl bitIndex)) != 0) {
                    add((bit + 1).toString(16).padStart(2, '0').uppercase(Locale.US))
                }
            }
        }
    }

}
