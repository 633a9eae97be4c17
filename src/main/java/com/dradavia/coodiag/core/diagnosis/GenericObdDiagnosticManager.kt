/*
 * Runs quick, full and DTC-only OBD diagnoses and clears trouble codes. Each entry point uses the
 * open DiagnosticTransport from ObdRuntimeSession when there is one, and otherwise the connected
 * Elm327Session. A generic run reads the vehicle identity, then matches and activates an ECU
 * profile, and stops with a rejection when isVespaSession refuses the vehicle. After that it runs
 * the matched family's reader and, depending on the family, reads monitor status, freeze frame,
 * the three DTC modes and a first LiveData snapshot into one GenericObdDiagnosticResult. An SX 2T
 * TBI selection, whether requested in settings or found by prediction, diverts any of these paths
 * into runSx2tTbiSpecialDiagnosis, which reads M4C UDS data instead. Predictions, the active
 * profile and special values are shared through DiagnosticSessionStore and EcuProfileRuntime, and
 * runDtcOnlyDiagnosis builds on the stored first result.
 */
package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatcher
import com.dradavia.coodiag.core.ecuprofile.EcuProfileRuntime
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.Mode09VinCatalogRecovery
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSelectionSource
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPrediction
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionEngine
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionGuard
import com.dradavia.coodiag.core.ecuprofile.profiles.cfmoto800nk.Cfmoto800NkDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.keihin690.Keihin690701DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m3c.M3cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDefinitions
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.m4c.M4cFamilyProfile
import com.dradavia.coodiag.core.ecuprofile.profiles.me17lc8c.Me17Lc8cDiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.miu4.Miu4DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse6.Mse6DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse8.Mse8DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.profiles.mse9.Mse9DiagnosticReader
import com.dradavia.coodiag.core.ecuprofile.toEcuIdentificationData
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.elm327.Elm327Session
import com.dradavia.coodiag.core.livedata.GenericLiveDataManager
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.manufacturer.ManufacturerLookupCoordinator
import com.dradavia.coodiag.core.obd.DtcMode
import com.dradavia.coodiag.core.obd.DtcParser
import com.dradavia.coodiag.core.obd.ObdFreezeFrameData
import com.dradavia.coodiag.core.obd.ObdFreezeFrameValue
import com.dradavia.coodiag.core.obd.ObdMonitorItem
import com.dradavia.coodiag.core.obd.ObdMonitorStatus
import com.dradavia.coodiag.core.obd.ObdSessionManager
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import com.dradavia.coodiag.core.vespaknowledge.VespaDiscoveryCapture
import java.util.LinkedHashSet
import java.util.Locale

/**
 * The only state kept across calls is the optional Android Context and the fixed family set below;
 * each run builds its own log list. Without a context, settings lookups, predictions and
 * manufacturer lookups are skipped, and tr always returns the German text.
 */
class GenericObdDiagnosticManager(private val context: Context? = null) {
    /**
     * Families for which restoreElmToFunctionalObdIfNeeded sends its header and session restore
     * sequence; for any other family that method returns at once without sending anything.
     */
    private val udsHeaderFamilies: Set<EcuFamilyId> = setOf(
        EcuFamilyId.M4C,
        EcuFamilyId.UAES_MSE6,
        EcuFamilyId.UAES_MSE8,
        EcuFamilyId.CFMOTO_1000_MSE9,
        EcuFamilyId.CFMOTO_800NK_ME17_8_10,
        EcuFamilyId.MAGNETI_MARELLI_MIU4,
        EcuFamilyId.KEIHIN_690_701_EUR5,
        EcuFamilyId.BOSCH_ME17_9_21_LC8C
    )

    /**
     * Adds one "decoded" line per DTC, or one line for an empty list. For an empty list it
     * separates an unanswered mode from a clean answer by looking at the raw reply. rawResponse
     * defaults to blank, so a call that leaves it out reports an empty list as not supported
     * rather than as no faults.
     */
    private fun appendDecodedDtcLog(
        protocolLabel: String,
        dtcList: List<String>,
        log: MutableList<String>,
        rawResponse: String = ""
    ) {
        if (dtcList.isEmpty()) {
            // A blank reply, NO DATA, NO RESPONSE or a lone prompt means the mode was not
            // answered. Any other text that parsed to no codes counts as an answer with zero
            // faults.
            if (isNoDataTerminalResponse(rawResponse)) {
                log.add(
                    tr(
                        "$protocolLabel DTC decoded -> nicht unterstützt / keine Antwort",
                        "$protocolLabel DTC decoded -> not supported / no response"
                    )
                )
            } else {
                log.add(
                    tr(
                        "$protocolLabel DTC decoded -> keine Fehler",
                        "$protocolLabel DTC decoded -> no faults"
                    )
                )
            }
        } else {
            // Codes are logged in the order DtcParser returned them; a code that appears twice in
            // the list is logged twice.
            dtcList.forEach { dtc ->
                log.add("$protocolLabel DTC decoded -> $dtc")
            }
        }
    }

    /**
     * Maßgebliche M4C-Identität: F190 VIN, F111 CAL-ID und F110 ECU-Name
     * ersetzen schwächere Mode-09-Identität, soweit vorhanden.
     */
    private fun applyM4cAuthoritativeIdentity(
        base: ObdVehicleInfo,
        values: List<EcuSpecialValue>,
        log: MutableList<String>
    ): ObdVehicleInfo {
        // Looks the key up case-insensitively and uses the first entry only. A blank value or the
        // literal "not available" placeholder becomes an empty string, so the ifBlank fallbacks
        // below treat it as missing.
        fun authoritativeValue(values: List<EcuSpecialValue>, key: String): String =
            values.firstOrNull { it.key.equals(key, ignoreCase = true) }
                ?.value
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("not available", ignoreCase = true) }
                .orEmpty()

        val f190 = authoritativeValue(values, "m4c_did_f190")
        // F190 counts only if exactly 17 letters or digits remain after dropping every other
        // character. Seventeen digits split by spaces keep all 17 and are used. A value like "VIN
        // 12345678901234567" keeps 20 characters, is rejected, and base.vin stays.
        val vin = f190.filter(Char::isLetterOrDigit).takeIf { it.length == 17 }.orEmpty()
        val calIdRaw = authoritativeValue(values, "m4c_did_f111")
        val ecuName = authoritativeValue(values, "m4c_did_f110")

        val resolvedVin = vin.ifBlank { base.vin }
        // A non-blank F111 replaces the whole calibration list with a one-element list. Without
        // F111 the Mode 09 list stays as it was, even when it holds several IDs.
        val resolvedCalIds = calIdRaw.takeIf(String::isNotBlank)
            ?.let { listOf(it) }
            ?: base.calibrationIds
        // F110 replaces the ECU name only when it is non-blank; otherwise the Mode 09 name is
        // kept.
        val resolvedEcuName = ecuName.ifBlank { base.ecuName }

        // The log line and the app event are emitted only when at least one of the three fields
        // actually changes. The returned copy is built either way.
        if (base.vin != resolvedVin ||
            base.calibrationIds != resolvedCalIds ||
            base.ecuName != resolvedEcuName
        ) {
            val message = "M4C authoritative identity applied: F190 VIN=${resolvedVin.ifBlank { "n/a" }}, " +
                "F111 CALID=${resolvedCalIds.joinToString("/").ifBlank { "n/a" }}, " +
                "F110 ECU=${resolvedEcuName.ifBlank { "n/a" }}"
            log.add(message)
            DiagnosticRawLogger.logAppEvent(
                event = "M4C_AUTHORITATIVE_IDENTITY_APPLIED",
                message = "M4C F190/F111/F110 identity superseded weaker Mode 09 identity where available",
                details = "vin=$resolvedVin;calibration_ids=${resolvedCalIds.joinToString("|")};ecu_name=$resolvedEcuName;" +
                    "f190_authoritative=${vin.isNotBlank()};f111_authoritative=${calIdRaw.isNotBlank()};" +
                    "f110_authoritative=${ecuName.isNotBlank()}"
            )
        }

        // The raw responses are the base responses followed by every non-blank special-value
        // response, with duplicates removed and first occurrences kept in order.
        return base.copy(
            vin = resolvedVin,
            calibrationIds = resolvedCalIds,
            ecuName = resolvedEcuName,
            rawResponses = (base.rawResponses + values.mapNotNull { it.rawResponse.ifBlank { null } }).distinct()
        )
    }

    /**
     * Manueller M4C/TBI-Fallback nur bei Generic-Befund und passender Auswahl in
     * den Einstellungen. Eine gültige VIN, die nicht nur aus Nullen besteht,
     * blockiert den Fallback.
     */
    private fun applyManualM4cTbiFallbackIfGeneric(
        result: EcuProfileMatchResult,
        vehicle: ObdVehicleInfo,
        log: MutableList<String>
    ): EcuProfileMatchResult {
        // A result that already matched a family comes back untouched; this fallback only ever
        // replaces a Generic outcome.
        if (!result.isGeneric) return result
        // Without a context the settings cannot be read, so no fallback is possible.
        val context = context ?: return result
        val selectedMotorcycle = SettingsStore.load(context).motorcycleDisplayName()
        // The test is an exact string comparison against the settings display name. Any other
        // selection leaves the result as it was.
        if (selectedMotorcycle != "KTM/HQV/GASGAS TBI SERIES (M4C)") return result

        // The regex accepts exactly 17 characters from A–Z and 0–9 except I, O and Q, the letters
        // the VIN alphabet leaves out. The any-check then rejects an all-zero VIN. So
        // "00000000000000000", a blank VIN or a malformed one lets the fallback through, while a
        // well-formed non-zero VIN blocks it.
        val vinSpecific = vehicle.vin
            .trim()
            .uppercase()
            .let { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) && it.any { char -> char != '0' } }
        if (vinSpecific) {
            val blockReason =
                "Manual M4C/TBI fallback blocked: valid VIN ${vehicle.vin.trim().uppercase()} requires " +
                    "confirmed M4C ECU type/application evidence; manual fallback is reserved for blank/zero/prototype VINs"
            log.add(blockReason)
            // A blocked fallback keeps the Generic result and only appends the reason. The list is
            // deduplicated, so blocking again does not stack the same line.
            return result.copy(reasons = (result.reasons + blockReason).distinct())
        }

        val fallbackReason =
            "Manual M4C/TBI profile fallback: automatic recognition stayed Generic and Settings selects " +
                "KTM/HQV/GASGAS TBI SERIES (M4C)"
        log.add(fallbackReason)
        // The fallback claims a matched M4C TBI-series variant at 80 percent and marks it manually
        // selected. Its reason list holds only the fallback reason; the reasons of the Generic
        // result are not carried over.
        return EcuProfileMatchResult(
            familyId = EcuFamilyId.M4C,
            variantId = EcuVariantId.M4C_KTM_HQV_TBI_SERIES,
            profileDisplayName = "Vitesco M4C",
            variantDisplayName = EcuVariantId.M4C_KTM_HQV_TBI_SERIES.displayName,
            confidence = 80,
            matched = true,
            manuallySelected = true,
            reasons = listOf(fallbackReason)
        )
    }

    /**
     * Aktualisiert die ECU-Prediction und liefert die SX2T-TBI-Auswahl nur,
     * wenn sie aktiv und automatisch gewählt ist.
     */
    private fun automaticSx2tTbiSelection(vehicle: ObdVehicleInfo): Sx2tTbiSessionSelection? {
        // No context means no prediction, so automatic switching is off entirely.
        val context = context ?: return null
        val identity = vehicle.toEcuIdentificationData()
        val prediction =
            VehicleEcuPredictionEngine.predict(
                context = context,
                identification = identity,
                manufacturerResult = DiagnosticSessionStore.manufacturerLookupResult
            )
        // The fresh prediction is saved first. The selection is then read back from
        // DiagnosticSessionStore, not taken from the prediction object.
        DiagnosticSessionStore.saveEcuProfilePrediction(prediction)
        // Only a selection that is both active and automatic is returned. Every caller checks
        // requestedSx2tTbiSelection, which handles the manual case, before calling this.
        return DiagnosticSessionStore.currentSx2tTbiSessionSelection()
            .takeIf { it.active && it.automatic }
    }

    /**
     * Baut die Grundidentität aus den gelesenen M4C-DID-Werten.
     */
    private fun buildSx2tTbiVehicleInfo(values: List<EcuSpecialValue>): ObdVehicleInfo {
        // Tries the keys in the given order and returns the first value that is present, non-blank
        // and not the "not available" placeholder. Keys match case-insensitively, and for each key
        // only its first entry is looked at.
        fun firstValue(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
            values.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
                ?.trim()?.takeIf { it.isNotBlank() && !it.equals("not available", ignoreCase = true) }
        }.orEmpty()

        // Same 17-alphanumeric rule as applyM4cAuthoritativeIdentity. A malformed F190 leaves the
        // VIN blank, so mergeSx2tTbiVehicleInfo falls back to the VIN read earlier.
        val vin = firstValue("m4c_did_f190", "m4c_usb_did_f190")
            .filter(Char::isLetterOrDigit)
            .takeIf { it.length == 17 }
            .orEmpty()
        // Both F111 keys are tried before either F181 key. For example, with no m4c_did_f111 but
        // an m4c_usb_did_f111 value, the USB value is used. The list holds at most one ID and is
        // empty when all four keys are missing.
        val calIds = listOf(firstValue("m4c_did_f111", "m4c_usb_did_f111", "m4c_did_f181", "m4c_usb_did_f181"))
            .filter(String::isNotBlank)
        // The software version follows the same rule: F202 keys come before F201 keys, and the
        // list has at most one entry.
        val swVersions = listOf(firstValue("m4c_did_f202", "m4c_usb_did_f202", "m4c_did_f201", "m4c_usb_did_f201"))
            .filter(String::isNotBlank)
        // Only these five fields are filled from the DID values; every other ObdVehicleInfo field
        // keeps its default.
        return ObdVehicleInfo(
            vin = vin,
            calibrationIds = calIds,
            softwareVersions = swVersions,
            ecuName = firstValue("m4c_did_f110", "m4c_usb_did_f110"),
            rawResponses = values.mapNotNull { it.rawResponse.ifBlank { null } }
        )
    }

    /**
     * Sends Mode 04 once, with the preferred CAN protocol and a 5-second timeout. A failed Result
     * becomes null and therefore false; only a reply with non-blank raw text gives true.
     * Exceptions, including the one preferredTransportProtocol throws when no CAN protocol is
     * listed, give false and a failure event.
     */
    private fun clearDiagnosticCodesWithTransport(transport: DiagnosticTransport): Boolean {
        return try {
            val response = transport.send(
                DiagnosticRequest(
                    command = "04",
                    protocol = preferredTransportProtocol(transport),
                    timeoutMs = 5000L
                )
            ).getOrNull()
            // This event is recorded whenever send returns, whether or not a reply arrived. The
            // Boolean result is what tells the caller the outcome.
            DiagnosticSessionStore.addEvent(
                tr(
                    "DTC löschen über COODIAG USB/J2534 ausgeführt",
                    "DTC clear via COODIAG USB/J2534 executed"
                )
            )
            response != null && response.rawText.isNotBlank()
        } catch (e: Exception) {
            DiagnosticSessionStore.addEvent(
                tr(
                    "DTC löschen über COODIAG USB/J2534 fehlgeschlagen",
                    "DTC clear via COODIAG USB/J2534 failed"
                )
            )
            false
        }
    }

    /**
     * Stellt den ELM327 auf 11-bit CAN mit 500 kbit/s, ISO-TP-Autoformatierung,
     * Header aus und die physische Adresse 0x7E0 um. Bei offenem COODIAG-USB/J2534-
     * Transport wird die ELM-Initialisierung übersprungen.
     */
    private suspend fun configureElmForSx2tTbiSpecialMode(log: MutableList<String>) {
        // An open transport takes precedence. The AT commands only apply to the ELM, so they are
        // skipped and the skip is logged.
        val transport = ObdRuntimeSession.diagnosticTransport
        if (transport != null && transport.isOpen) {
            log.add("SX Special Mode 1 transport: COODIAG USB/J2534; ELM init skipped")
            return
        }
        // A missing or disconnected ELM session returns without a log line, and the caller
        // continues with the M4C read regardless.
        val session = ObdRuntimeSession.elm327Session ?: return
        if (!session.isConnected) return
        // Order matters: the protocol is set first, then auto formatting and headers, and the
        // physical 0x7E0 request header last. Later requests therefore go to one ECU instead of
        // the functional address. Each command gets 3 seconds and no retry.
        val commands = listOf(
            Elm327Command("ATSP6", "SX 2T TBI CAN 11-bit 500 kbit/s", 3_000L, 0),
            Elm327Command("ATCAF1", "SX 2T TBI ISO-TP CAN auto formatting on", 3_000L, 0),
            Elm327Command("ATH0", "SX 2T TBI headers off", 3_000L, 0),
            Elm327Command("ATSH7E0", "SX 2T TBI physical request header 0x7E0", 3_000L, 0)
        )
        commands.forEach { command ->
            val response = session.send(command)
            // Replies are only logged, never checked, so a rejected AT command does not stop the
            // sequence.
            log.add("${command.command} SX INIT RAW: ${sanitizeObdRawText(response.rawResponse)}")
        }
    }

    /**
     * Appends the cancellation note to the caller's log and returns a failure carrying that whole
     * log, so steps already taken stay visible.
     */
    private fun disconnectedResult(log: MutableList<String>): GenericObdDiagnosticResult {
        log.add(
            tr(
                "Diagnose abgebrochen: OBD Verbindung getrennt.",
                "Diagnosis cancelled: OBD connection disconnected."
            )
        )
        return GenericObdDiagnosticResult(
            success = false,
            rawLog = log,
            errorMessage = tr(
                "OBD Verbindung während Diagnose getrennt.",
                "OBD connection disconnected during diagnosis."
            )
        )
    }

    /**
     * Collects every non-overlapping pair of hex characters, in any case, from left to right. "49
     * 02 01 57" gives [0x49, 0x02, 0x01, 0x57], and "4902" without spaces gives [0x49, 0x02]. An
     * odd trailing character is dropped.
     */
    private fun extractTransportHexBytes(text: String): List<Int> {
        if (text.isBlank()) {
            return emptyList()
        }

        return "(?i)[0-9A-F]{2}".toRegex().findAll(text).mapNotNull { match ->
            match.value.toIntOrNull(16)
        }.toList()
    }

    /**
     * Produces the active ECU profile for a vehicle and publishes it: the result is set in
     * EcuProfileRuntime, saved to DiagnosticSessionStore, logged with its reasons and handed to
     * the passive capture. Callers then branch on its familyId.
     */
    private fun matchAndActivateEcuProfile(
        info: ObdVehicleInfo,
        log: MutableList<String>
    ): EcuProfileMatchResult {
        // Each of these is assigned in exactly one branch below. identityData stays null on the
        // guarded path, so the profile evaluation log is skipped there.
        val identityData: EcuIdentificationData?
        val candidates: List<com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchCandidate>

        // On a USB-style transport with no VIN, calibration ID, ECU name or marker-bearing raw
        // response, matching is bypassed. No prediction is computed or saved, and the result is
        // forced to Generic.
        val prematchResultRaw = if (isUsbDiagnosticTransportActive() && !hasRealPositiveVehicleIdentification(info)) {
            log.add("USB/J2534 profile guard: no positive ECU identification received; ignoring stale profile hints")
            identityData = null
            candidates = emptyList()
            genericUsbNoIdentificationMatch()
        } else {
            val identity = info.toEcuIdentificationData()
            identityData = identity
            // Without a context the prediction is VehicleEcuPrediction.NONE. It is still saved,
            // replacing whatever prediction the store held before.
            val prematchPrediction = context?.let {
                VehicleEcuPredictionEngine.predict(
                    it,
                    identity,
                    DiagnosticSessionStore.manufacturerLookupResult
                )
            } ?: VehicleEcuPrediction.NONE
            DiagnosticSessionStore.saveEcuProfilePrediction(prematchPrediction)
            // Candidates and the match come from the same identity and prediction; the candidates
            // are used only for the evaluation log.
            candidates = EcuProfileMatcher.evaluateCandidates(identity, prematchPrediction)
            EcuProfileMatcher.match(
                identity,
                prematchPrediction
            )
        }
        // The manual M4C fallback sees the raw match, so it also runs on the guarded USB result.
        // That result can be replaced too when settings select the TBI series and the VIN is blank
        // or all zeros.
        val prematchResult = applyManualM4cTbiFallbackIfGeneric(prematchResultRaw, info, log)

        // Activation happens before the callers run isVespaSession, so a session that is rejected
        // afterwards still leaves this profile active and saved.
        EcuProfileRuntime.setActiveMatch(prematchResult)
        DiagnosticSessionStore.saveActiveEcuProfile(prematchResult)
        // The lookup reuses the identity built above, or builds one when the guard skipped it.
        // Whether a request goes out is left to ManufacturerLookupCoordinator.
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
        // The capture gets the possibly-null context and this same log list, so anything it adds
        // ends up in the diagnosis log.
        VespaDiscoveryCapture.appendPassiveCapture(context, info, prematchResult, log)
        return prematchResult
    }

    /**
     * Accepts a session on any of three tests, checked in order. The first is an MIU4 or
     * VESPA_GTS_125_BOSCH_EMS family match. The second is a VIN that starts with "ZAP". The third
     * is any of the marker substrings in the upper-cased ECU name, calibration IDs and raw
     * responses. For example, a Generic match whose calibration ID contains "MIU4" passes the
     * third test.
     */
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
        // The whole trimmed VIN is upper-cased with Locale.US and compared by prefix only.
        val vinTail = info.vin.trim().uppercase(Locale.US)
        if (vinTail.startsWith("ZAP")) {
            return true
        }
        // The fields are joined with spaces, and no marker contains a space, so a marker cannot be
        // formed from the end of one field and the start of the next.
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

    /**
     * Reads the first configured locale. With no context, or with any language other than English,
     * this is false and tr picks the German text.
     */
    private fun isEnglish(): Boolean = context?.resources?.configuration?.locales?.get(0)?.language == "en"

    private fun isNoDataTerminalResponse(response: String): Boolean {
        // Markers are matched as substrings after upper-casing; the prompt only counts when it is
        // the whole reply.
        val normalized = response.uppercase(Locale.US)
        return normalized.isBlank() ||
            normalized.contains("NO DATA") ||
            normalized.contains("NO RESPONSE") ||
            normalized == ">"
    }

    /**
     * Either link counts, and an open transport wins even if the ELM session has dropped.
     * readFreezeFrame checks this between PIDs.
     */
    private fun isObdConnectionAlive(): Boolean {
        val transport = ObdRuntimeSession.diagnosticTransport
        if (transport != null && transport.isOpen) return true
        val elmSession = ObdRuntimeSession.elm327Session
        return elmSession != null && elmSession.isConnected
    }

    /**
     * True only when a transport is open and one of the four marker strings appears in the USB
     * internal profile, the adapter name or the transport's display name, all upper-cased. Any
     * other open transport is not treated as USB here, so the identification guard in
     * matchAndActivateEcuProfile does not apply to it.
     */
    private fun isUsbDiagnosticTransportActive(): Boolean {
        val transport = ObdRuntimeSession.diagnosticTransport ?: return false
        if (!transport.isOpen) return false
        val profile = ObdRuntimeSession.usbInternalProfile.uppercase(Locale.US)
        val adapter = ObdRuntimeSession.adapterName.uppercase(Locale.US)
        val transportName = transport.capabilities.displayName.uppercase(Locale.US)
        return listOf("OPENPORT", "TACTRIX", "J2534", "COODIAG USB").any { marker ->
            marker in profile || marker in adapter || marker in transportName
        }
    }

    /**
     * A fresh Generic result built positionally from the Generic family, the Generic variant and
     * their display names, with a single reason explaining why stored profile hints were ignored.
     */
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
     * Identification counts as positive on any one of four things: a non-blank VIN, a non-blank
     * calibration ID, a non-blank ECU name, or a raw response. A raw response must contain none of
     * the three negative markers and at least one of the eight positive markers. "0902 RAW: NO
     * DATA" fails because it has no positive marker, while a line containing "62F1" passes.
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

    /**
     * Checks three sources, all upper-cased with Locale.US: the VIN prefix, the calibration IDs
     * joined by spaces, and the raw responses joined by spaces. One hit is enough. Both
     * full-diagnosis paths use this to block the M3C reader.
     */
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

    /**
     * Takes each special value's raw response, sanitizes and upper-cases it and removes all
     * whitespace, then looks for any of seven hex markers anywhere in it. "62 F1 10 41" compacts
     * to "62F11041" and matches. A list with no raw responses gives false.
     */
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

    /**
     * The freshly discovered info supplies every field; the earlier info is used for the VIN
     * alone. Calibration IDs, ECU name and raw responses from the earlier info are dropped even
     * when the discovered ones are empty. With no earlier info, the discovered info is returned as
     * it is.
     */
    private fun mergeSx2tTbiVehicleInfo(
        existing: ObdVehicleInfo?,
        discovered: ObdVehicleInfo
    ): ObdVehicleInfo {
        if (existing == null) return discovered
        return discovered.copy(
            vin = if (discovered.vin.isNullOrBlank()) existing.vin else discovered.vin
        )
    }

    /**
     * Replaces the MIU4 UDS DTC entries as a block. When updates arrive, every current value whose
     * key starts with "miu4_uds_dtc_" (any case) is dropped, and the updates are appended after
     * the rest. Empty updates keep current unchanged, old DTC entries included. For example,
     * current [a, miu4_uds_dtc_1] with updates [miu4_uds_dtc_2] gives [a, miu4_uds_dtc_2].
     */
    private fun mergeUpdatedDtcSpecialValues(
        current: List<EcuSpecialValue>,
        updates: List<EcuSpecialValue>
    ): List<EcuSpecialValue> {
        if (updates.isEmpty()) return current
        val updatedKeys = current.filterNot { it.key.startsWith("miu4_uds_dtc_", ignoreCase = true) }
        return updatedKeys + updates
    }

    /**
     * Decodes a Mode 01 PID 01 reply. Spaces, CR, LF and prompts are stripped, so "41 01 81 07 65
     * 04" becomes "410181076504". B1 0x81 means MIL on with one stored DTC. B2 0x07 marks misfire,
     * fuel system and components incomplete. B3 0x65 makes catalyst, EVAP and O2 heater available.
     * B4 0x04 leaves EVAP incomplete.
     */
    private fun parseMonitorStatus(responseRaw: String): ObdMonitorStatus {
        val clean = responseRaw.uppercase()
            .replace(" ", "")
            .replace("\r", "")
            .replace("\n", "")
            .replace(">", "")
        
        // 41 01 response starts with 4101
        val idx = clean.indexOf("4101")
        // A missing header, as on "NO DATA" or on the empty string runQuickDiagnosis passes when
        // it skips PID 01, gives a status whose first flag is false, with the raw text kept.
        if (idx == -1) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        val data = clean.substring(idx + 4)
        // Fewer than eight hex digits after the header means fewer than four data bytes.
        if (data.length < 8) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        // Pairs that are not hex are dropped instead of failing the parse, so the size check below
        // counts only the pairs that parsed.
        val bytes = data.chunked(2).mapNotNull { it.toIntOrNull(16) }
        if (bytes.size < 4) return ObdMonitorStatus(false, rawResponse = responseRaw)
        
        val b1 = bytes[0]
        val b2 = bytes[1]
        val b3 = bytes[2]
        val b4 = bytes[3]
        
        // Bit 7 of B1 is the MIL and the low seven bits are the stored DTC count; 0x83 means MIL
        // on with three codes. runGenericDiagnosis uses this count to decide whether to read a
        // freeze frame.
        val milOn = (b1 and 0x80) != 0
        val dtcCount = b1 and 0x7F
        // The type string is fixed for every status that parses.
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

    /**
     * Returns the index of the first 0x49 byte directly followed by the requested info type; 0x49
     * is the Mode 09 positive-response byte. For [0x10, 0x49, 0x02, 0x01] and "02" the result is
     * 1. An unparsable infoTypeHex, fewer than two bytes, or no such pair gives -1.
     */
    private fun findTransportMode09ResponseIndex(bytes: List<Int>, infoTypeHex: String): Int {
        val requestedInfoType = infoTypeHex.toIntOrNull(16) ?: return -1
        return (0 until bytes.size - 1).firstOrNull { index ->
            bytes[index] == 0x49 && bytes[index + 1] == requestedInfoType
        } ?: -1
    }

    /**
     * The text starts after three bytes: 0x49, the info type and one more byte. Only printable
     * ASCII 32..126 is kept, and the result is trimmed. For "49 04 01 41 42 00 00" the payload is
     * 41 42 00 00, which gives "AB". No header, or nothing after those three bytes, gives "".
     */
    private fun parseTransportAsciiInfoType(rawResponse: String, infoTypeHex: String): String {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        if (index == -1 || bytes.size <= index + 3) return ""

        val payload = bytes.drop(index + 3)
            .filter { it in 32..126 }
            .map { it.toChar() }
            .joinToString("")
            .replace("\u0000", "")
            .trim()

        return payload
    }

    /**
     * Uses the same three-byte offset as the ASCII variant but keeps every remaining byte as
     * two-digit upper-case hex, separated by spaces. "49 06 01 1A 2B 3C 4D" gives "1A 2B 3C 4D".
     */
    private fun parseTransportHexInfoType(rawResponse: String, infoTypeHex: String): String {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        if (index == -1 || bytes.size <= index + 3) return ""
        return bytes.drop(index + 3)
            .joinToString(" ") { value -> value.toString(16).padStart(2, '0').uppercase(Locale.US) }
            .trim()
    }

    /**
     * A count is the single byte right after 0x49 and the info type, at index + 2. "49 01 01"
     * gives 1. No header, or nothing after it, gives 0.
     */
    private fun parseTransportCountInfoType(rawResponse: String, infoTypeHex: String): Int {
        val bytes = extractTransportHexBytes(rawResponse)
        val index = findTransportMode09ResponseIndex(bytes, infoTypeHex)
        if (index == -1 || bytes.size <= index + 2) return 0
        return bytes[index + 2]
    }

    /**
     * Decodes the four bitmap bytes after "49 00"; the top bit of the first byte stands for "01".
     * "49 00 55 40 00 00" gives "02", "04", "06" and "08" from 0x55 and "0A" from 0x40. Fewer than
     * six bytes from the header on gives an empty list, and the caller then reads every info type.
     */
    private fun parseTransportSupportedInfoTypes(rawResponse: String): List<String> {
        val bytes = extractTransportHexBytes(rawResponse)
        val start = findTransportMode09ResponseIndex(bytes, "00")
        if (start == -1 || bytes.size < start + 6) return emptyList()

        val bitmap = bytes.drop(start + 2).take(4)
        if (bitmap.size < 4) return emptyList()

        return buildList {
            for (bit in 0 until 32) {
                val byteIndex = bit / 8
                val bitIndex = 7 - (bit % 8)
                if ((bitmap[byteIndex] and (1 shl bitIndex)) != 0) {
                    add((bit + 1).toString(16).padStart(2, '0').uppercase(Locale.US))
                }
            }
        }
    }

    /**
     * Turns one of the four Mode 01 support replies into PID strings: range base plus bit position
     * plus one, top bit first. For "0100" answered by "41 00 BE 1F A8 13", 0xBE gives PIDs 01 and
     * 03 to 07. The last bit, set in 0x13, gives "20", and that entry is what gates the 0120
     * request. Any other modeBase, a missing header pair or a short bitmask gives an empty set.
     */
    private fun parseTransportSupportedPids(response: String, modeBase: String): Set<String> {
        val bytes = extractTransportHexBytes(response)
        val range = when (modeBase.uppercase(Locale.US)) {
            "0100" -> 0
            "0120" -> 32
            "0140" -> 64
            "0160" -> 96
            else -> return emptySet()
        }
        // queried is the PID byte of the request, such as 0x20 for "0120". It must follow 0x41
        // directly for the bitmask to be found.
        val queried = modeBase.trim().uppercase(Locale.US).substring(2).toIntOrNull(16)
        // A positive response is 0x41 followed by the queried PID, then a 4-byte support bitmask.
        val bitmaskIndex = bytes.windowed(2).indexOfFirst { pair ->
            pair[0] == 0x41 && pair[1] == queried
        }.takeIf { it != -1 }?.plus(2) ?: return emptySet()
        if (bytes.size < bitmaskIndex + 4) return emptySet()
        val bitmaskBytes = bytes.drop(bitmaskIndex).take(4)
        if (bitmaskBytes.size < 4) return emptySet()
        // A linked set keeps the PIDs in ascending order.
        val supported = linkedSetOf<String>()
        for (bit in 0 until 32) {
            val byteIndex = bit / 8
            val bitIndex = 7 - (bit % 8)
            val isSupported = (bitmaskBytes[byteIndex] and (1 shl bitIndex)) != 0
            if (isSupported) {
                // For "0140", bit 0 gives 64 + 0 + 1 = 65, which is written as "41".
                val pid = (range + bit + 1).toString(16).padStart(2, '0').uppercase(Locale.US)
                supported.add(pid)
            }
        }
        return supported
    }

    /**
     * Picks 500 kbit/s CAN when the transport lists it, otherwise 250 kbit/s. A transport listing
     * neither makes error() throw IllegalStateException, and every caller in this class turns that
     * into a failed result or false.
     */
    private fun preferredTransportProtocol(transport: DiagnosticTransport): DiagnosticProtocol {
        return when {
            DiagnosticProtocol.OBD_CAN_11BIT_500K in transport.capabilities.protocols -> DiagnosticProtocol.OBD_CAN_11BIT_500K
            DiagnosticProtocol.OBD_CAN_11BIT_250K in transport.capabilities.protocols -> DiagnosticProtocol.OBD_CAN_11BIT_250K
            else -> error("Transport does not advertise a supported Generic OBD CAN protocol")
        }
    }

    /**
     * A blank reply gives null, so listOfNotNull leaves unanswered requests out of the raw list.
     */
    private fun rawLine(label: String, value: String): String? = value.takeIf { it.isNotBlank() }?.let { "$label RAW: $it" }

    /**
     * Reads freeze-frame values one PID at a time through the live-data manager and reports
     * progress into messages. The result's flag is true only when at least one value was read.
     * rawLines collects the sanitized replies in read order. Discovery always runs with a forced
     * refresh before the PID 02 probe.
     */
    private suspend fun readFreezeFrame(
        manager: GenericLiveDataManager,
        messages: MutableList<String>
    ): ObdFreezeFrameData {
        val values = mutableListOf<ObdFreezeFrameValue>()
        val rawLines = mutableListOf<String>()
        return try {
            val supportedPids = manager.discoverSupportedPids(true)
            messages += tr(
                "Freeze Frame unterstützte PIDs: ${supportedPids.size}",
                "Freeze frame supported PIDs: ${supportedPids.size}"
            )
            // PID 02 is probed first; without it the full sweep is skipped.
            val quickProbe = manager.readFreezeFramePid("02", true)
            if (quickProbe == null) {
                messages += tr(
                    "Freeze Frame Schnellprobe negativ: PID 02 lieferte keine Daten, Detail-Sweep übersprungen.",
                    "Freeze frame quick probe negative: PID 02 returned no data, exhaustive sweep skipped."
                )
                // A negative probe returns no values, even when discovery found supported PIDs.
                return ObdFreezeFrameData(false, values = emptyList(), rawLines = rawLines)
            }
            // The probe value is stored under the fixed key "02", so it is the first entry of
            // every non-empty result.
            values += ObdFreezeFrameValue("02", quickProbe.nameEn, quickProbe.nameDe, quickProbe.value, quickProbe.unit, quickProbe.rawResponse)
            rawLines += sanitizeObdRawText(quickProbe.rawResponse)
            // PID 02 is filtered out of the sweep so it is not read twice.
            supportedPids
                .filterNot { it.startsWith("02") }
                .forEach { pid ->
                    if (!isObdConnectionAlive()) return ObdFreezeFrameData(values.isNotEmpty(), values = values, rawLines = rawLines)
                    // A PID that throws is logged and skipped; a PID that returns null is skipped
                    // without a message.
                    try {
                        manager.readFreezeFramePid(pid, true)?.let { value ->
                            rawLines += sanitizeObdRawText(value.rawResponse)
                            values += ObdFreezeFrameValue(pid, value.nameEn, value.nameDe, value.value, value.unit, value.rawResponse)
                        }
                    } catch (e: Exception) {
                        messages += tr(
                            "Freeze Frame PID Fehler $pid: ${e.message ?: "Unknown"}",
                            "Freeze frame PID error $pid: ${e.message ?: "Unknown"}"
                        )
                    }
                }
            messages += tr("Freeze Frame Werte gelesen: ${values.size}", "Freeze frame values read: ${values.size}")
            ObdFreezeFrameData(values.isNotEmpty(), values = values, rawLines = rawLines)
        } catch (e: Exception) {
            messages += tr("Freeze Frame Fehler: ${e.message ?: "Unknown"}", "Freeze frame error: ${e.message ?: "Unknown"}")
            ObdFreezeFrameData(false, values = values, rawLines = rawLines)
        }
    }

    /**
     * Identifies the vehicle over the transport with up to fourteen requests and builds an
     * ObdVehicleInfo from the replies. Mode 09 support is read first and gates the nine Mode 09
     * reads that follow. Mode 01 support is read range by range. A failed send yields "", which
     * the parsers decode to empty values or zero.
     */
    private fun readVehicleInfoWithTransport(transport: DiagnosticTransport, protocol: DiagnosticProtocol, raw: MutableList<String>): ObdVehicleInfo {
        // An empty supported list means the ECU did not report its info types, so every one is tried.
        fun shouldReadMode09(mode09Supported: List<String>, pid: String): Boolean {
            if (mode09Supported.isEmpty()) return true
            return pid.uppercase(Locale.ROOT) in mode09Supported
        }

        // The raw 0900 text goes into the logs; its decoded list gates the reads below and is
        // stored in the result.
        val mode09Supported = transportSendText(transport, "0900", protocol, 4000)
        val mode09Supported2 = parseTransportSupportedInfoTypes(mode09Supported)
        // read returns "" without sending when the info type is not listed. Info types 07 and 09
        // are never requested.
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
        // Mode 01 support is requested in a chain: "20" in the 0100 bitmap triggers 0120, "40" in
        // that bitmap triggers 0140, and "60" triggers 0160. A missing step leaves every later
        // reply blank, and a blank reply parses to an empty set.
        val obdSupported00 = transportSendText(transport, "0100", protocol, 4000)
        val supportedPids00 = parseTransportSupportedPids(obdSupported00, "0100")
        val obdSupported20 = if ("20" in supportedPids00) transportSendText(transport, "0120", protocol, 4000) else ""
        val supportedPids20 = parseTransportSupportedPids(obdSupported20, "0120")
        val obdSupported40 = if ("40" in supportedPids20) transportSendText(transport, "0140", protocol, 4000) else ""
        val supportedPids40 = parseTransportSupportedPids(obdSupported40, "0140")
        val obdSupported60 = if ("60" in supportedPids40) transportSendText(transport, "0160", protocol, 4000) else ""
        // Only these requests get a short log line. Every non-blank reply of the fourteen goes into
        // raw2.
        raw += "0900 RAW: ${mode09Supported.sanitizeObdRawText()}"
        raw += "0902 RAW: ${vinText.sanitizeObdRawText()}"
        raw += "0904 RAW: ${calibrationIdText.sanitizeObdRawText()}"
        raw += "0906 RAW: ${cvnText.sanitizeObdRawText()}"
        raw += "090A RAW: ${ecuNameText.sanitizeObdRawText()}"
        raw += "0100 RAW: ${obdSupported00.sanitizeObdRawText()}"
        raw += "0120 RAW: ${obdSupported20.sanitizeObdRawText()}"
        raw += "0140 RAW: ${obdSupported40.sanitizeObdRawText()}"
        raw += "0160 RAW: ${obdSupported60.sanitizeObdRawText()}"

        // resolve gets the raw VIN reply and the possibly-null context; a null resolution leaves
        // the VIN blank. When the VIN came from the catalog rather than from the reply itself, the
        // repair and the catalog record are written to the log and as an app event.
        val recoveredVinResolution = Mode09VinCatalogRecovery.resolve(context, vinText)
        val parsedVin = recoveredVinResolution?.vin.orEmpty()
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
        // Each single ASCII or hex value is wrapped in a list and filtered below, so a missing
        // value gives an empty list, not a list holding "".
        val calibrationIdAscii = parseTransportAsciiInfoType(calibrationIdText, "04")
        val ecuName = parseTransportAsciiInfoType(ecuNameText, "0A")
        val cvnHex = parseTransportHexInfoType(cvnText, "06")
        val calibrationIds = listOf(calibrationIdAscii).filter { it.isNotBlank() }
        val cvn = listOf(cvnHex).filter { it.isNotBlank() }
        // Counts are 0 when the info type was skipped or not answered.
        val vinCount = parseTransportCountInfoType(vinCountText, "01")
        val ignitionCounters = parseTransportCountInfoType(ignitionCountersText, "03")
        val infoType05Count = parseTransportCountInfoType(infoType05Text, "05")
        val performanceCodes = listOf(parseTransportHexInfoType(performanceText, "08")).filter { it.isNotBlank() }
        val pcbVersion = parseTransportHexInfoType(pcbVersionText, "0B")
        // All four support ranges are merged as integers, in request order; "0C" becomes 12. The
        // 0160 reply is parsed only here.
        val codesSupported = LinkedHashSet<Int>().apply { addAll(supportedPids00.mapNotNull { it.toIntOrNull(16) }); addAll(supportedPids20.mapNotNull { it.toIntOrNull(16) }); addAll(supportedPids40.mapNotNull { it.toIntOrNull(16) }); addAll(parseTransportSupportedPids(obdSupported60, "0160").mapNotNull { it.toIntOrNull(16) }) }
        // Mode 01 counts as answered whenever the 0100 reply is non-blank, even when it held no
        // parsable bitmask.
        val mode01Responded = obdSupported00.isNotBlank()
        val raw2 = listOfNotNull(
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
        // The arguments are positional, so adding or reordering an ObdVehicleInfo constructor
        // parameter shifts them without a compile error wherever the types still line up.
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
        // This note is appended on every call, whatever was read.
        raw += "USB/J2534 profile safety: manufacturer-specific identity preflights skipped until an ECU family is confirmed"
        return parsedInfo
    }

    /**
     * Turns the settings choice into the current SX 2T TBI selection. An exact SX 2T TBI display
     * name gives a manual selection, which is saved and returned. Otherwise a leftover manual
     * selection is cleared to NONE and the stored prediction is saved again, and the store's
     * current selection is returned; that may be an automatic one. Without a context the name is
     * "", so only the clearing branch runs.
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
        // Families outside udsHeaderFamilies need no restore, and nothing is sent for them.
        if (selectedFamily !in udsHeaderFamilies) return
        // A missing or disconnected session returns without a log line.
        val session = ObdRuntimeSession.elm327Session ?: return
        if (!session.isConnected) return
        try {
            // The physical header is set before 1001 so the default-session request goes to the
            // ECU at 0x7E0. Only then is the functional header 0x7DF restored for generic OBD.
            // Replies are logged but not checked.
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
            // An exception stops the sequence at that command, so later commands are not sent; the
            // diagnosis continues with a single warning line.
            raw += "OBD restore warning: ${throwable.message ?: "unknown"}"
        }
    }

    /**
     * Full diagnosis over an open transport. Steps in order: protocol choice, requested SX
     * selection, vehicle identity, automatic SX selection, profile match and isVespaSession check,
     * family reader. For families other than M4C, monitor status, freeze frame, DTCs and LiveData
     * follow. Any exception, including a missing CAN protocol, becomes a failed result carrying
     * the log so far.
     */
    private suspend fun runGenericDiagnosisWithTransport(
        transport: DiagnosticTransport
    ): GenericObdDiagnosticResult {
        val rawLog = mutableListOf<String>()

        try {
            rawLog.add(tr("Generic OBD Diagnose über COODIAG USB / J2534 gestartet", "Generic OBD diagnosis via COODIAG USB / J2534 started"))
            rawLog.add("Transport: ${transport.capabilities.displayName}")

            val diagnosisProtocol = preferredTransportProtocol(transport)
            rawLog.add("Protocol: $diagnosisProtocol")

            // An explicitly requested SX 2T TBI selection has the highest priority.
            val explicitSx2tTbi = requestedSx2tTbiSelection()
            if (explicitSx2tTbi.active) {
                rawLog.add(
                    "SX 2T TBI selected (${explicitSx2tTbi.source.name}): switching USB/J2534 full diagnosis to " +
                        "SX Special Mode 1 before Generic OBD PID discovery"
                )
                return runSx2tTbiSpecialDiagnosis(
                    titleDe = "SX 2T TBI USB Spezialdiagnose",
                    titleEn = "SX 2T TBI USB special diagnosis",
                    selection = explicitSx2tTbi,
                    logLines = rawLog
                )
            }

            // Reuse the vehicle identification of the current Quick diagnosis when available;
            // otherwise read it through the transport.
            rawLog.add(tr("Fahrzeugdaten lesen...", "Reading vehicle data..."))
            // When DiagnosticSessionStore has a Quick identity it accepts for the current
            // connection, no identification request goes out.
            val reusedVehicleInfo = DiagnosticSessionStore.reusableQuickVehicleInfoForCurrentConnection()
            val vehicleInfoFromTransport = reusedVehicleInfo ?: readVehicleInfoWithTransport(
                transport = transport,
                protocol = diagnosisProtocol,
                raw = rawLog
            )

            // An automatically detected SX 2T TBI vehicle switches to the special diagnosis.
            val automaticSx2tTbi = automaticSx2tTbiSelection(vehicleInfoFromTransport)
            if (automaticSx2tTbi != null) {
                rawLog.add(
                    "Supported KTM SX vehicle and M4C catalog family recognized; switching USB/J2534 " +
                        "to SX Special Mode 1 (${automaticSx2tTbi.source.name})"
                )
                return runSx2tTbiSpecialDiagnosis(
                    titleDe = "Automatisch erkannte SX 2T TBI USB Spezialdiagnose",
                    titleEn = "Automatically detected SX 2T TBI USB special diagnosis",
                    selection = automaticSx2tTbi,
                    info = vehicleInfoFromTransport,
                    logLines = rawLog
                )
            }

            // Reuse is logged only after the SX check, so a switch to the special mode does not
            // record it.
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

            if (vehicleInfoFromTransport.vin.isNotBlank()) {
                rawLog.add("VIN: ${vehicleInfoFromTransport.vin}")
            } else {
                rawLog.add(tr("VIN nicht verfügbar", "VIN not available"))
            }

            val matchResult = matchAndActivateEcuProfile(
                info = vehicleInfoFromTransport,
                log = rawLog
            )

            // Non-Vespa sessions are rejected before any ECU-specific or generic OBD reads.
            if (!isVespaSession(vehicleInfoFromTransport, matchResult)) {
                return vespaOnlyRejectedResult(vehicleInfoFromTransport, matchResult, rawLog)
            }

            // ECU-specific values: the Mode-09 report values of the matched family plus its live read values.
            val ecuSpecialValues = when {
                matchResult.familyId == EcuFamilyId.M3C && hasCfmotoMse6Evidence(vehicleInfoFromTransport) -> {
                    // CFMOTO/MSE6 evidence blocks the M3C reader; the generic reads still follow.
                    rawLog.add(
                        "USB family guard: M3C reader blocked because current session contains CFMOTO/MSE6 evidence"
                    )
                    emptyList()
                }

                // The M3C reader is the only branch that takes no context and adds no Mode 09
                // report values.
                matchResult.familyId == EcuFamilyId.M3C -> {
                    val values = M3cDiagnosticReader.readSafeM3cData(rawLog)
                    DiagnosticSessionStore.saveEcuSpecialValues(values)
                    values
                }

                // Each family branch saves its list to DiagnosticSessionStore before returning it,
                // with the Mode 09 report values first and the live values after them.
                matchResult.familyId == EcuFamilyId.M4C -> {
                    val mode9Values = M4cDiagnosticReader.buildMode09ReportValues(vehicleInfoFromTransport)
                    val liveValues = M4cDiagnosticReader.readSafeM4cData(context, rawLog)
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

            if (matchResult.familyId == EcuFamilyId.M4C) {
                // For M4C the generic OBD follow-up reads are skipped.
                rawLog.add(
                    "M4C USB full diagnosis complete: generic 0101/03/07/0A/freeze-frame/Mode-01 LiveData " +
                        "follow-up skipped; M4C UDS results are authoritative"
                )
                // Monitor status and freeze frame are default objects and all three DTC lists are
                // empty. The vehicle info is returned as read, without the
                // applyM4cAuthoritativeIdentity step that runGenericDiagnosis runs for M4C.
                return GenericObdDiagnosticResult(
                    success = true,
                    vehicleInfo = vehicleInfoFromTransport,
                    monitorStatus = ObdMonitorStatus(),
                    freezeFrame = ObdFreezeFrameData(),
                    ecuProfileMatch = matchResult,
                    ecuSpecialValues = ecuSpecialValues,
                    storedDtcs = emptyList(),
                    pendingDtcs = emptyList(),
                    permanentDtcs = emptyList(),
                    rawLog = rawLog
                )
            }

            rawLog.add(tr("Monitor Status lesen...", "Reading monitor status..."))
            // The raw 0101 reply is logged before parsing, so a reply that does not parse is still
            // visible.
            val rawMonitorResponse = transportSendText(transport, "0101", diagnosisProtocol, 3500L)
            rawLog.add("0101 RAW:")
            rawLog.add(sanitizeObdRawText(rawMonitorResponse))

            val monitorStatus = parseMonitorStatus(rawMonitorResponse)
            rawLog.add(tr("MIL aktiv: ${monitorStatus.milOn}", "MIL active: ${monitorStatus.milOn}"))
            rawLog.add(tr("Gespeicherte DTC Anzahl: ${monitorStatus.dtcCount}", "Stored DTC count: ${monitorStatus.dtcCount}"))

            rawLog.add(tr("Freeze Frame lesen...", "Reading freeze frame..."))

            // One manager serves both the freeze-frame read and the LiveData snapshot.
            val liveDataManager = GenericLiveDataManager()
            // The freeze frame is read only when the monitor reply reported stored DTCs.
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
            // The three DTC requests always run in the order stored, pending, permanent, each with
            // 5 seconds, and every reply is logged before any parsing.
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

            // Parsing starts only after all three reads. Each list then gets its decoded lines
            // from appendDecodedDtcLog together with its own raw reply.
            val storedDtcs = DtcParser.parse(storedRaw, DtcMode.STORED)
            val pendingDtcs = DtcParser.parse(pendingRaw, DtcMode.PENDING)
            val permanentDtcs = DtcParser.parse(permanentRaw, DtcMode.PERMANENT)

            appendDecodedDtcLog("Stored", storedDtcs, rawLog, storedRaw)
            appendDecodedDtcLog("Pending", pendingDtcs, rawLog, pendingRaw)
            appendDecodedDtcLog("Permanent", permanentDtcs, rawLog, permanentRaw)

            rawLog.add(
                tr(
                    "LiveData Erst-Snapshot lesen...",
                    "Reading initial LiveData snapshot..."
                )
            )

            try {
                // Reuse the supported PID matrix from vehicle identification when known;
                // otherwise discover it.
                val supportedPidStringsFromMap = supportedPidStringsFromVehicleInfo(vehicleInfoFromTransport)
                // A null map means the support matrix is unknown, and discovery runs with a forced
                // refresh. A known but empty matrix gives an empty set and no discovery.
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
                    requestedPids = supportedPids,
                    force = true
                )

                // The snapshot is saved as the first LiveData snapshot. A failure in this block is
                // logged and does not change success.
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

                rawLog.add(
                    e.message
                        ?: "Unknown error"
                )
            }

            return GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfoFromTransport,
                monitorStatus = monitorStatus,
                freezeFrame = freezeFrame,
                ecuProfileMatch = matchResult,
                ecuSpecialValues = ecuSpecialValues,
                storedDtcs = storedDtcs,
                pendingDtcs = pendingDtcs,
                permanentDtcs = permanentDtcs,
                rawLog = rawLog
            )

        } catch (e: Exception) {
            // The partial log is kept, but no partial values are returned.
            rawLog.add(tr("USB/J2534 Diagnose Fehler:", "USB/J2534 diagnosis error:"))

            rawLog.add(
                e.message
                    ?: "Unknown error"
            )

            return GenericObdDiagnosticResult(
                success = false,
                rawLog = rawLog,
                errorMessage = e.message ?: "Unknown error"
            )
        }
    }

    /**
     * Quick diagnosis over an open transport: identity, profile match, 0101 and the three DTC
     * modes. No family reader, freeze frame or LiveData runs, and the special values are empty.
     * Unlike the ELM quick path, 0101 is sent here whatever the support matrix says.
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

            // A settings-requested SX mode wins before any OBD request is sent, and the special
            // diagnosis then gets no vehicle info.
            val requestedSx2tTbi =
                requestedSx2tTbiSelection()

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

            // Identity is read fresh on every quick run; no stored identity is reused.
            val vehicleInfo = readVehicleInfoWithTransport(
                transport = transport,
                protocol = protocol,
                raw = logLines
            )

            val automaticSx2tTbi =
                automaticSx2tTbiSelection(vehicleInfo)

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
                log = logLines
            )
            if (!isVespaSession(vehicleInfo, ecuProfile)) {
                return vespaOnlyRejectedResult(
                    vehicleInfo = vehicleInfo,
                    matchResult = ecuProfile,
                    warnings = logLines
                )
            }

            // 0101 gets 3.5 seconds; the DTC requests after it get 5 seconds each.
            val monitorSend01 = transportSendText(
                transport = transport,
                requestText = "0101",
                protocol = protocol,
                timeoutMs = 3_500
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

            val stored = DtcParser.parse(storedSend, DtcMode.STORED)
            val pending = DtcParser.parse(pendingSend, DtcMode.PENDING)
            val permanent = DtcParser.parse(permanentSend, DtcMode.PERMANENT)

            appendDecodedDtcLog(
                protocolLabel = "Stored",
                dtcList = stored,
                log = logLines,
                rawResponse = storedSend
            )
            appendDecodedDtcLog(
                protocolLabel = "Pending",
                dtcList = pending,
                log = logLines,
                rawResponse = pendingSend
            )
            appendDecodedDtcLog(
                protocolLabel = "Permanent",
                dtcList = permanent,
                log = logLines,
                rawResponse = permanentSend
            )

            return GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrame = ObdFreezeFrameData(),
                ecuProfileMatch = ecuProfile,
                ecuSpecialValues = emptyList(),
                storedDtcs = stored,
                pendingDtcs = pending,
                permanentDtcs = permanent,
                rawLog = logLines
            )

        } catch (exception: Exception) {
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
                rawLog = logLines,
                errorMessage = exception.message ?: "Unknown error"
            )
        }
    }

    /**
     * SX 2T TBI path. It saves the selection, prepares the ELM for physical addressing, reads M4C
     * UDS data, rebuilds the identity from it and decides whether M4C is confirmed. success is
     * true only when a positive UDS reply was seen and M4cFamilyProfile matched the rebuilt
     * identity. Otherwise a Generic profile is activated and an explanatory error message
     * returned. logLines may already hold the caller's log, which this path continues.
     */
    private suspend fun runSx2tTbiSpecialDiagnosis(
        titleDe: String,
        titleEn: String,
        selection: Sx2tTbiSessionSelection,
        info: ObdVehicleInfo? = null,
        logLines: MutableList<String> = mutableListOf()
    ): GenericObdDiagnosticResult {
        return try {
            // The selection is saved first, so it stays in the store even if a later step throws.
            DiagnosticSessionStore.saveSx2tTbiSessionSelection(selection)
            logLines.add(tr(titleDe, titleEn))
            logLines.add("SX Special Mode 1 selection source: ${selection.source.name}")
            logLines.add("SX Special Mode 1: CAN 11-bit 500 kbit/s, ISO-TP/UDS, physical 0x7E0, expected response 0x7E8")

            // The selection's VIN wins over the caller's; this value is used in the start event
            // only.
            val vinForWorkflow = selection.vin
                .ifBlank { info?.vin.orEmpty() }
            DiagnosticRawLogger.logAppEvent(
                event = "SX_SPECIAL_VERIFICATION_STARTED",
                message = "SX 2T TBI M4C live verification started",
                details = "source=${selection.source.name};vin=$vinForWorkflow;live_confirmation_required=true"
            )

            logLines.add(
                "SX Special Mode 1: Generic OBD Mode-01 PID discovery intentionally skipped; " +
                    "M4C UDS DID/DTC path is authoritative"
            )

            // An early lookup is requested only when the caller passed info with a VIN. A second
            // request follows once the UDS identity is resolved.
            info?.takeIf { it.vin.isNullOrBlank().not() }?.let { verifiedInfo ->
                context?.let { safeContext ->
                    ManufacturerLookupCoordinator.requestIfEligible(
                        context = safeContext,
                        vin = verifiedInfo.vin,
                        identification = verifiedInfo.toEcuIdentificationData()
                    )
                }
            }

            // ELM setup runs before readSafeM4cData, so those reads see the physical 0x7E0 header.
            configureElmForSx2tTbiSpecialMode(logLines)

            val baseMatch = sx2tTbiSpecialMatch(selection)
            val specialValues = M4cDiagnosticReader.readSafeM4cData(
                context = context,
                logLines = logLines
            )
            // Special values are saved right after reading, before confirmation, so they stay
            // saved even when identity is not confirmed.
            DiagnosticSessionStore.saveEcuSpecialValues(specialValues)

            // The rebuilt identity comes from the UDS values; the caller's VIN survives only when
            // F190 gave none.
            val resolvedInfo = mergeSx2tTbiVehicleInfo(
                existing = info,
                discovered = buildSx2tTbiVehicleInfo(specialValues)
            )
            val identification = resolvedInfo.toEcuIdentificationData()

            // The prediction is recomputed from the rebuilt identity and saved, replacing any
            // earlier one.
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

            // Confidence is the larger of the selection-based value and the M4C match's. Reasons
            // from both, plus a confirmation line, are deduplicated.
            val selectedMatch = if (specialModeM4cConfirmed) {
                baseMatch.copy(
                    confidence = maxOf(baseMatch.confidence, m4cMatch.confidence),
                    reasons = (baseMatch.reasons + m4cMatch.reasons +
                        "SX Special Mode M4C identity confirmed by exact ECU type/application evidence").distinct()
                )
            } else {
                sx2tTbiUnconfirmedIdentityMatch(
                    selection = selection,
                    sawUdsD62102Response = positiveUdsScannerAccess,
                    warnings = m4cMatch.reasons
                )
            }
            // VehicleEcuPredictionGuard has the last word on the selected match; its output is
            // what becomes active and saved.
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

            // The evaluation log fixes the model name and appends a line naming the selection
            // source. An unmatched M4C candidate is still labeled with the M4C family and display
            // name.
            DiagnosticRawLogger.logProfileEvaluation(
                data = identification.copy(
                    model = "KTM SX 2T TBI",
                    rawResponses = identification.rawResponses +
                        "SX Special Mode 1 ${selection.source.name} M4C CAN/UDS path"
                ),
                result = queryValidatedMatch,
                candidates = listOf(if (m4cMatch.matched) m4cMatch else m4cMatch.copy(
                    familyId = EcuFamilyId.M4C,
                    profileDisplayName = "Vitesco M4C"
                )),
                prediction = prediction
            )

            // The event's service_unlocked flag always equals the confirmation flag.
            DiagnosticRawLogger.logAppEvent(
                event = if (specialModeM4cConfirmed) {
                    "SX_SPECIAL_VERIFICATION_CONFIRMED"
                } else {
                    "SX_SPECIAL_VERIFICATION_NOT_CONFIRMED"
                },
                message = if (specialModeM4cConfirmed) {
                    "SX 2T TBI Vitesco M4C identity live-confirmed"
                } else {
                    "SX 2T TBI vehicle selected, but Vitesco M4C identity was not live-confirmed"
                },
                details = "source=${selection.source.name};uds_positive=$positiveUdsScannerAccess;" +
                    "m4c_identity_confirmed=$specialModeM4cConfirmed;" +
                    "service_unlocked=$specialModeM4cConfirmed"
            )

            // The summary lists the DID and DTC request sets from M4cDefinitions whether or not
            // any of them were answered.
            val summary = listOf(
                "SX 2T TBI Special Mode 1 active (${selection.source.name})",
                "SX Special Mode 1 positive UDS transport response: $positiveUdsScannerAccess",
                "SX Special Mode 1 confirmed M4C identity: $specialModeM4cConfirmed",
                "UDS identification DIDs: " +
                    M4cDefinitions.INSTANCE.canUdsIdentificationDids.joinToString(", "),
                "UDS current-data DIDs: " +
                    M4cDefinitions.INSTANCE.currentDataDids.joinToString(", "),
                "UDS DTC requests: " +
                    M4cDefinitions.INSTANCE.udsDtcReadRequests.joinToString(", ")
            )

            summary.forEach { line ->
                logLines.add(line)
            }

            GenericObdDiagnosticResult(
                success = specialModeM4cConfirmed,
                vehicleInfo = resolvedInfo,
                monitorStatus = ObdMonitorStatus(),
                freezeFrame = ObdFreezeFrameData(),
                ecuProfileMatch = queryValidatedMatch,
                ecuSpecialValues = specialValues,
                storedDtcs = emptyList(),
                pendingDtcs = emptyList(),
                permanentDtcs = emptyList(),
                rawLog = logLines,
                errorMessage = if (specialModeM4cConfirmed) "" else {
                    tr(
                        "SX 2T TBI Spezialmodus: M4C-Identität wurde nicht eindeutig durch F110/F111 beziehungsweise bestätigte Softwaredaten nachgewiesen.",
                        "SX 2T TBI special mode: M4C identity was not conclusively confirmed by F110/F111 or confirmed software data."
                    )
                }
            )
        } catch (exception: Exception) {
            logLines.add(
                tr(
                    "SX 2T TBI Spezialdiagnose Fehler:",
                    "SX 2T TBI special diagnosis error:"
                )
            )
            logLines.add(exception.message ?: "Unknown error")

            GenericObdDiagnosticResult(
                success = false,
                rawLog = logLines,
                errorMessage = exception.message ?: "Unknown error"
            )
        }
    }

    /**
     * Builds the M4C SX 2T TBI match for a selection. An automatic selection's confidence is its
     * prediction confidence raised to at least 85, so 72 becomes 85 and 93 stays 93; a manual one
     * is always 85. Only MANUAL_SETTINGS is marked manually selected. The source message comes
     * first, then the selection's own reasons, with duplicates removed.
     */
    private fun sx2tTbiSpecialMatch(selection: Sx2tTbiSessionSelection): EcuProfileMatchResult {
        val selectionMessage = when (selection.source) {
            Sx2tTbiSelectionSource.MANUAL_SETTINGS ->
                "Manual SX 2T TBI Special Mode 1: Settings profile selected; using Vitesco M4C CAN/UDS 7E0/7E8 and skipping Generic OBD PID discovery"
            Sx2tTbiSelectionSource.AUTO_EXACT_VIN ->
                "Automatic SX 2T TBI Special Mode 1: exact VIN catalog record identifies a supported KTM SX and expects Vitesco M4C over UDS; live F110/F111 confirmation remains mandatory"
            Sx2tTbiSelectionSource.AUTO_MANUFACTURER_AND_CATALOG ->
                "Automatic SX 2T TBI Special Mode 1: KTM manufacturer vehicle plus strong catalog cohort identifies a supported SX and expects Vitesco M4C over UDS; live F110/F111 confirmation remains mandatory"
            // NONE still yields a matched M4C result, with a message saying the source is not
            // valid.
            Sx2tTbiSelectionSource.NONE ->
                "SX 2T TBI Special Mode 1 requested without a valid selection source"
        }
        return EcuProfileMatchResult(
            familyId = EcuFamilyId.M4C,
            variantId = EcuVariantId.M4C_KTM_SX_2T_TBI,
            profileDisplayName = "Vitesco M4C",
            variantDisplayName = EcuVariantId.M4C_KTM_SX_2T_TBI.displayName,
            confidence = if (selection.automatic) selection.predictionConfidence.coerceAtLeast(85) else 85,
            matched = true,
            manuallySelected = selection.source == Sx2tTbiSelectionSource.MANUAL_SETTINGS,
            reasons = buildList {
                add(selectionMessage)
                addAll(selection.reasons)
            }.distinct(),
        )
    }

    /**
     * Fallback when M4C is not confirmed: a Generic, unmatched result with confidence 0 that keeps
     * the selection's manual flag. The first reason says whether any positive UDS reply arrived;
     * the selection's reasons and the M4C matcher's warnings follow, deduplicated.
     */
    private fun sx2tTbiUnconfirmedIdentityMatch(
        selection: Sx2tTbiSessionSelection,
        sawUdsD62102Response: Boolean,
        warnings: List<String>,
    ): EcuProfileMatchResult {
        return EcuProfileMatchResult(
            familyId = EcuFamilyId.GENERIC_OBD,
            variantId = EcuVariantId.GENERIC,
            profileDisplayName = EcuFamilyId.GENERIC_OBD.displayName,
            variantDisplayName = EcuVariantId.GENERIC.displayName,
            confidence = 0,
            matched = false,
            manuallySelected = selection.source == Sx2tTbiSelectionSource.MANUAL_SETTINGS,
            reasons = buildList {
                add(
                    if (sawUdsD62102Response) {
                        "SX 2T TBI Special Mode received a UDS response, but exact M4C F110/F111/application identity was not confirmed"
                    } else {
                        "SX 2T TBI Special Mode selected, but no positive UDS response was received on 0x7E0"
                    },
                )
                addAll(selection.reasons)
                addAll(warnings)
            }.distinct(),
        )
    }

    /**
     * Converts a known support matrix to two-digit upper-case PID strings: 12 becomes "0C" and 255
     * becomes "FF". Returning null rather than an empty set tells the callers the matrix is
     * unknown, so they run discovery instead.
     */
    private fun supportedPidStringsFromVehicleInfo(vehicleInfo: ObdVehicleInfo): Set<String>? {
        if (!vehicleInfo.supportedPidsKnown) return null
        // Only PIDs 01..FF, as two-digit upper-case hex strings
        return vehicleInfo.supportedPids
            .asSequence()
            .filter { it in 1..255 }
            .map { it.toString(16).padStart(2, '0').uppercase(Locale.US) }
            .toCollection(linkedSetOf())
    }

    /**
     * Appends the rejection message to the caller's log list and returns a failure carrying that
     * same list, the vehicle info and the match. The profile activated during matching is not
     * undone.
     */
    private fun vespaOnlyRejectedResult(
        vehicleInfo: ObdVehicleInfo,
        matchResult: EcuProfileMatchResult,
        warnings: MutableList<String>,
    ): GenericObdDiagnosticResult {
        val message = tr(
            "VESPA DIAGNOSTIC TOOL unterstützt ausschließlich Vespa/Piaggio-Fahrzeuge.",
            "VESPA DIAGNOSTIC TOOL supports Vespa/Piaggio vehicles only.",
        )
        warnings += message
        DiagnosticRawLogger.logAppEvent(
            "VESPA_ONLY_REJECTED",
            message,
            "vin=${vehicleInfo.vin};profile=${matchResult.familyId.stableId}",
        )
        return GenericObdDiagnosticResult(
            success = false,
            vehicleInfo = vehicleInfo,
            ecuProfileMatch = matchResult,
            rawLog = warnings,
            errorMessage = message,
        )
    }

    /**
     * Clears codes with Mode 04 on the open transport when there is one, otherwise on the
     * connected ELM session with 4 seconds and one retry. The link is checked again after sending,
     * so a drop during the command returns false even when a reply came back.
     */
    suspend fun clearDiagnosticCodes(): Boolean {
        // The return inside let leaves clearDiagnosticCodes with the transport result, so the ELM
        // session is never tried.
        ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }?.let { return clearDiagnosticCodesWithTransport(it) }
        val sess = ObdRuntimeSession.elm327Session ?: return false
        if (!sess.isConnected) {
            DiagnosticSessionStore.addEvent(tr("DTC löschen fehlgeschlagen: OBD Verbindung getrennt", "DTC clear failed: OBD connection disconnected"))
            return false
        }
        return try {
            val resp = sess.send(Elm327Command("04", "Clear DTC", 4000L, 1))
            if (!sess.isConnected) {
                DiagnosticSessionStore.addEvent(tr("DTC löschen abgebrochen: OBD Verbindung getrennt", "DTC clear cancelled: OBD connection disconnected"))
                return false
            }
            DiagnosticSessionStore.addEvent(tr("DTC löschen ausgeführt", "DTC clear executed"))
            // Any non-blank reply to mode 04 counts as success
            resp.rawResponse.isNotBlank()
        } catch (_: Exception) {
            DiagnosticSessionStore.addEvent(tr("DTC löschen fehlgeschlagen", "DTC clear failed"))
            false
        }
    }

    /**
     * The locale is read on every call, so a language change applies from the next message on.
     */
    private fun tr(german: String, english: String): String = if (isEnglish()) english else german

    /**
     * A failed Result, a null reply or null raw text all become "", which the parsers and
     * isNoDataTerminalResponse treat as no answer. Exceptions thrown by send itself pass through
     * to the caller.
     */
    private fun transportSendText(
        transport: DiagnosticTransport,
        requestText: String,
        protocol: DiagnosticProtocol,
        timeoutMs: Long = 3_000L,
    ): String {
        return transport.send(DiagnosticRequest(requestText, protocol, timeoutMs)).getOrNull()?.rawText.orEmpty()
    }

    suspend fun runFullDiagnosis(): GenericObdDiagnosticResult {
        // Runs exactly the same flow as runGenericDiagnosis.
        return runGenericDiagnosis()
    }

    /**
     * Refreshes the three DTC lists on top of the stored first diagnosis result. Apart from the
     * DTC lists, the log and the MIU4 UDS DTC entries, every field is copied from that result, or
     * set to defaults when there is none. No profile matching, isVespaSession check or SX handling
     * happens here.
     */
    suspend fun runDtcOnlyDiagnosis(): GenericObdDiagnosticResult {
        val previous = DiagnosticSessionStore.firstDiagnosisResult
        val log = mutableListOf<String>()

        log.add(tr("DTC Kurzdiagnose gestartet", "DTC-only diagnosis started"))

        try {
            val transport = ObdRuntimeSession.diagnosticTransport
            if (transport != null && transport.isOpen) {
                // All three requests on this path go out with the protocol the transport prefers.
                val kline = preferredTransportProtocol(transport)

                val storedRaw = transportSendText(transport, "03", kline, 5_000L)
                log.add("03 RAW:")
                log.add(sanitizeObdRawText(storedRaw))

                val pendingRaw = transportSendText(transport, "07", kline, 5_000L)
                log.add("07 RAW:")
                log.add(sanitizeObdRawText(pendingRaw))

                val permanentRaw = transportSendText(transport, "0A", kline, 5_000L)
                log.add("0A RAW:")
                log.add(sanitizeObdRawText(permanentRaw))

                val stored = DtcParser.parse(storedRaw, DtcMode.STORED)
                val pending = DtcParser.parse(pendingRaw, DtcMode.PENDING)
                val permanent = DtcParser.parse(permanentRaw, DtcMode.PERMANENT)

                appendDecodedDtcLog("Stored", stored, log, storedRaw)
                appendDecodedDtcLog("Pending", pending, log, pendingRaw)
                appendDecodedDtcLog("Permanent", permanent, log, permanentRaw)

                // The family comes from the stored result, or is Generic without one. Only MIU4
                // triggers the extra UDS DTC snapshot.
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

                // The fresh MIU4 DTC entries replace the stored ones; all other stored special
                // values stay in place.
                val mergedSpecialValues = mergeUpdatedDtcSpecialValues(
                    current = previous?.ecuSpecialValues.orEmpty(),
                    updates = updatedSpecialValues
                )

                return GenericObdDiagnosticResult(
                    success = true,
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

            val elm = ObdRuntimeSession.elm327Session

            if (elm == null) {
                // Failure results still carry the stored result's fields and special values.
                return GenericObdDiagnosticResult(
                    success = false,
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
                    success = false,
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

            // On the ELM path each request gets 4 seconds and one retry; the transport path above
            // uses 5 seconds.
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
                updates = updatedSpecialValues
            )

            return GenericObdDiagnosticResult(
                success = true,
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
            // Errors here keep the stored result's fields, and the DTC lists are left at their
            // defaults.
            log.add(tr("DTC Kurzdiagnose Fehler:", "DTC-only diagnosis error:"))
            log.add(e.message ?: "Unknown error")

            return GenericObdDiagnosticResult(
                success = false,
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

    /**
     * Runs the full diagnosis: vehicle identification, the matched ECU family reader,
     * monitor status, freeze frame, stored/pending/permanent DTCs and a first LiveData snapshot.
     */
    suspend fun runGenericDiagnosis(): GenericObdDiagnosticResult {
        // The start event is logged before any connection check, so it appears even for runs that
        // fail at once.
        DiagnosticRawLogger.logEvent("DIAGNOSIS_STARTED", "Full diagnosis started")

        val currentTransport = ObdRuntimeSession.diagnosticTransport
        // An open transport handles the whole run, and the ELM session is not consulted.
        if (currentTransport != null && currentTransport.isOpen) {
            return runGenericDiagnosisWithTransport(currentTransport)
        }

        // These early failures carry no log lines.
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

        // The log is created only after the SX check, so a requested special mode starts with its
        // own fresh log.
        val log = mutableListOf<String>()

        return try {
            log += tr("Generic OBD Diagnose gestartet", "Generic OBD diagnosis started")

            val manager = ObdSessionManager(session, context)

            // A connection check sits before each stage; a drop between stages ends the run
            // through disconnectedResult, keeping everything logged so far.
            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Fahrzeugdaten lesen...", "Reading vehicle data...")
            val reusedVehicleInfo = DiagnosticSessionStore.reusableQuickVehicleInfoForCurrentConnection()
            // vehicleInfo is a var because the M4C branch below replaces it with the authoritative
            // identity.
            var vehicleInfo = reusedVehicleInfo ?: manager.readVehicleInfo()

            // If the automatic SX mode applies, the special diagnosis continues this run's log and
            // gets the identity just read.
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
            if (isVespaSession(vehicleInfo, ecuProfileMatch)) {
                // Family readers combine their Mode 09 report values with the values read from the ECU.
                when (ecuProfileMatch.familyId) {
                    EcuFamilyId.M3C -> {
                        // With the evidence present, nothing is read or saved, so ecuSpecialValues
                        // stays empty and the store keeps whatever special values it already held.
                        if (hasCfmotoMse6Evidence(vehicleInfo)) {
                            log += "USB family guard: M3C reader blocked because current session contains CFMOTO/MSE6 evidence"
                        } else {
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

            if (ecuProfileMatch.familyId == EcuFamilyId.M4C) {
                // For M4C, the F190/F111/F110 values replace the Mode 09 VIN, calibration IDs and
                // ECU name before the early return.
                vehicleInfo = applyM4cAuthoritativeIdentity(vehicleInfo, ecuSpecialValues, log)
                log += "M4C full diagnosis complete: generic 0101/03/07/0A/freeze-frame/Mode-01 LiveData follow-up skipped; M4C UDS results are authoritative"
                return GenericObdDiagnosticResult(
                    success = true,
                    vehicleInfo = vehicleInfo,
                    monitorStatus = ObdMonitorStatus(),
                    freezeFrame = ObdFreezeFrameData(),
                    ecuProfileMatch = ecuProfileMatch,
                    ecuSpecialValues = ecuSpecialValues,
                    storedDtcs = emptyList(),
                    pendingDtcs = emptyList(),
                    permanentDtcs = emptyList(),
                    rawLog = log
                )
            }

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Monitor Status lesen...", "Reading monitor status...")

            // Monitor status gets one retry and 3.5 seconds. On this path 0101 is sent whatever
            // the support matrix says.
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

            val monitorStatus = parseMonitorStatus(monitor.rawResponse)
            log += tr("MIL aktiv: ${monitorStatus.milOn}", "MIL active: ${monitorStatus.milOn}")
            log += tr("Gespeicherte DTC Anzahl: ${monitorStatus.dtcCount}", "Stored DTC count: ${monitorStatus.dtcCount}")

            // Each monitor is logged with both its supported and complete flags; the transport
            // path does not log these lines.
            monitorStatus.monitors.forEach {
                log += "${it.name}: supported=${it.supported} complete=${it.complete}"
            }

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("Freeze Frame lesen...", "Reading freeze frame...")

            val liveDataManager = GenericLiveDataManager()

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

            // Each DTC request here gets 4 seconds and one retry.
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

            val storedDtc = DtcParser.parse(dtcStored.rawResponse, DtcMode.STORED)
            val pendingDtc = DtcParser.parse(dtcPending.rawResponse, DtcMode.PENDING)
            val permanentDtc = DtcParser.parse(dtcPermanent.rawResponse, DtcMode.PERMANENT)

            appendDecodedDtcLog(
                protocolLabel = "Stored",
                dtcList = storedDtc,
                log = log,
                rawResponse = dtcStored.rawResponse
            )
            appendDecodedDtcLog(
                protocolLabel = "Pending",
                dtcList = pendingDtc,
                log = log,
                rawResponse = dtcPending.rawResponse
            )
            appendDecodedDtcLog(
                protocolLabel = "Permanent",
                dtcList = permanentDtc,
                log = log,
                rawResponse = dtcPermanent.rawResponse
            )

            if (!session.isConnected) return disconnectedResult(log)
            log += tr("LiveData Erst-Snapshot lesen...", "Reading initial LiveData snapshot...")

            // A failing LiveData snapshot is logged but does not fail the diagnosis.
            try {
                val supportedPids = supportedPidStringsFromVehicleInfo(vehicleInfo)
                    ?: liveDataManager.discoverSupportedPids(true)

                if (vehicleInfo.supportedPidsKnown) {
                    log += "Supported PID matrix reused from vehicle identification; duplicate 0100/0120/0140/0160 discovery skipped"
                    DiagnosticRawLogger.logAppEvent(
                        "SUPPORTED_PID_MATRIX_REUSED",
                        "Full diagnosis reused supported PID matrix from vehicle identification",
                        "vin=${vehicleInfo.vin};pid_count=${supportedPids.size};transport=${ObdRuntimeSession.currentTransportKey()}"
                    )
                }

                log += tr("Unterstützte LiveData PIDs: ${supportedPids.size}", "Supported LiveData PIDs: ${supportedPids.size}")

                // This return leaves the function directly; the catch below only handles
                // exceptions.
                if (!session.isConnected) return disconnectedResult(log)

                val values = liveDataManager.readLiveData(supportedPids, true)

                DiagnosticSessionStore.saveFirstLiveDataSnapshot(values)

                log += tr("LiveData Erst-Snapshot gespeichert: ${values.size} Werte", "Initial LiveData snapshot saved: ${values.size} values")
            } catch (e: Exception) {
                log += tr("LiveData Erst-Snapshot Fehler:", "Initial LiveData snapshot error:")
                log += e.message ?: "Unknown error"
            }

            GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrame = freezeFrame,
                ecuProfileMatch = ecuProfileMatch,
                ecuSpecialValues = ecuSpecialValues,
                storedDtcs = storedDtc,
                pendingDtcs = pendingDtc,
                permanentDtcs = permanentDtc,
                rawLog = log
            )
        } catch (e: Exception) {
            // The result carries the partial log but no values read before the error.
            log += tr("Diagnose Fehler:", "Diagnosis error:")
            log += e.message ?: "Unknown error"

            GenericObdDiagnosticResult(
                success = false,
                errorMessage = e.message ?: "Unknown error",
                rawLog = log
            )
        }
    }

    // Quick diagnosis flow of GenericObdDiagnosticManager: it reads vehicle data, monitor status and
    // the stored, pending and permanent trouble codes, and it switches to the special SX 2T TBI paths
    // where they apply.
    suspend fun runQuickDiagnosis(): GenericObdDiagnosticResult {
        DiagnosticRawLogger.logEvent(
            "QUICK_DIAGNOSIS_STARTED",
            "Quick diagnosis started"
        )

        val activeTransport = ObdRuntimeSession.diagnosticTransport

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

        // An active requested selection runs the special quick diagnosis without vehicle info and
        // with a fresh log.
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

            // Identity is always read fresh with ObdSessionManager; no stored identity is reused
            // on this path.
            val vehicleInfo = sessionManager.readVehicleInfo()

            // The automatic switch continues this run's log and passes the identity just read.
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

            if (!isVespaSession(vehicleInfo, ecuProfileMatchResult)) {
                return vespaOnlyRejectedResult(
                    vehicleInfo,
                    ecuProfileMatchResult,
                    rawLog
                )
            }

            // M4C maps to 0 and every other family to 1. The value is the retry count of every
            // command below, so all four requests use the same choice.
            val protocolIdForProfile = if (ecuProfileMatchResult.familyId == EcuFamilyId.M4C) {
                0
            } else {
                1
            }

            // This is the only connection check on this path; the DTC requests below are sent
            // without another check.
            if (!activeSession.isConnected) {
                return disconnectedResult(rawLog)
            }

            // Monitor status is skipped only when the support matrix is known and lacks PID 0x01;
            // an unknown matrix still sends 0101. A skipped request parses "", giving an invalid
            // status whose MIL and count are logged as they stand.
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
                    rawLog += sanitizeObdRawText(result.rawResponse)
                }
            }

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

            // The three DTC requests get 4 seconds each and the retry count chosen above by
            // family.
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

            // Parsing starts only after all three replies are in and logged.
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

            // Quick diagnosis never fills freeze frame data, even when vehicleInfo holds known PIDs.
            GenericObdDiagnosticResult(
                success = true,
                vehicleInfo = vehicleInfo,
                monitorStatus = monitorStatus,
                freezeFrame = ObdFreezeFrameData(),
                ecuProfileMatch = ecuProfileMatchResult,
                storedDtcs = storedDtcs,
                pendingDtcs = pendingDtcs,
                permanentDtcs = permanentDtcs,
                rawLog = rawLog
            )
        } catch (exception: Exception) {
            // The partial log is kept, but no values read before the error are returned.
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
