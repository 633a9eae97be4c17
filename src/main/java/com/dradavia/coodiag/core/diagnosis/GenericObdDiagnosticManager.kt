package com.dradavia.coodiag.core.diagnosis

import android.content.Context
import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.toEcuIdentificationData
import com.dradavia.coodiag.core.ecuprofile.model.EcuSpecialValue
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.ecuprofile.prediction.VehicleEcuPredictionEngine
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.obd.sanitizeObdRawText
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.settings.SettingsStore
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.core.transport.DiagnosticTransport

class GenericObdDiagnosticManager(private val context: Context?) {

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

    private fun appendDecodedDtcLog(
        protocolLabel: String,
        dtcList: List<String>,
        log: MutableList<String>,
        rawResponse: String = ""
    ) {
        if (dtcList.isEmpty()) {
            // An empty list is reported as "no response" only when the raw reply was a no-data
            // terminal. Otherwise it means the ECU reported no faults.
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
        // A blank value or "not available" (any case) counts as absent, so the weaker base value
        // stays in place instead of being overwritten.
        fun authoritativeValue(values: List<EcuSpecialValue>, key: String): String =
            values.firstOrNull { it.key.equals(key, ignoreCase = true) }
                ?.value
                ?.trim()
                ?.takeIf { it.isNotBlank() && !it.equals("not available", ignoreCase = true) }
                .orEmpty()

        val f190 = authoritativeValue(values, "m4c_did_f190")
        // Only an exact 17-character VIN survives, after dropping spaces and punctuation, so
        // "ABC-123…" style input is cleaned first. Any other length becomes blank and the Mode 09
        // VIN is kept.
        val vin = f190.filter(Char::isLetterOrDigit).takeIf { it.length == 17 }.orEmpty()
        val calIdRaw = authoritativeValue(values, "m4c_did_f111")
        val ecuName = authoritativeValue(values, "m4c_did_f110")

        val resolvedVin = vin.ifBlank { base.vin }
        val resolvedCalIds = calIdRaw.takeIf(String::isNotBlank)
            ?.let { listOf(it) }
            ?: base.calibrationIds
        val resolvedEcuName = ecuName.ifBlank { base.ecuName }

        // Logging and the app event happen only when at least one field actually changed. The copy
        // below is returned either way.
        if (base.vin != resolvedVin ||
            base.calibrationIds != resolvedCalIds ||
            base.ecuName != resolvedEcuName
        ) {
            val message = "M4C authoritative identity applied: F190 VIN=${resolvedVin.ifBlank { "n/a" }}, " +
                "F111 CALID=${resolvedCalIds.joinToString("/").ifBlank { "n/a" }}, " +
                "F110 ECU=${resolvedEcuName.ifBlank { "n/a" }}"
            log.add(message)
            DiagnosticRawLogger.logAppEvent(
                eventType = "M4C_AUTHORITATIVE_IDENTITY_APPLIED",
                description = "M4C F190/F111/F110 identity superseded weaker Mode 09 identity where available",
                rawData = "vin=$resolvedVin;calibration_ids=${resolvedCalIds.joinToString("|")};ecu_name=$resolvedEcuName;" +
                    "f190_authoritative=${vin.isNotBlank()};f111_authoritative=${calIdRaw.isNotBlank()};" +
                    "f110_authoritative=${ecuName.isNotBlank()}"
            )
        }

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
        if (!result.isGeneric) return result
        // Without a context the settings cannot be read, so the match result is returned
        // unchanged.
        val context = context ?: return result
        val selectedMotorcycle = SettingsStore.load(context).motorcycleDisplayName()
        // This is an exact string match on the display name, so any change to that label disables
        // the fallback.
        if (selectedMotorcycle != "KTM/HQV/GASGAS TBI SERIES (M4C)") return result

        val vinSpecific = vehicle.vin
            .trim()
            .uppercase()
            .let { it.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$")) && it.any { char -> char != '0' } }
        if (vinSpecific) {
            val blockReason =
                "Manual M4C/TBI fallback blocked: valid VIN ${vehicle.vin.trim().uppercase()} requires " +
                    "confirmed M4C ECU type/application evidence; manual fallback is reserved for blank/zero/prototype VINs"
            log.add(blockReason)
            // The result stays Generic; the block reason is only added to its reasons once.
            return result.copy(reasons = (result.reasons + blockReason).distinct())
        }

        val fallbackReason =
            "Manual M4C/TBI profile fallback: automatic recognition stayed Generic and Settings selects " +
                "KTM/HQV/GASGAS TBI SERIES (M4C)"
        log.add(fallbackReason)
        return EcuProfileMatchResult(
            profileFamily = EcuFamilyId.M4C,
            profileVariant = EcuVariantId.M4C_KTM_HQV_TBI_SERIES,
            platform = "Vitesco M4C",
            variantName = EcuVariantId.M4C_KTM_HQV_TBI_SERIES.displayName,
            confidence = 80,
            isGeneric = true,
            isVerified = true,
            reasons = listOf(fallbackReason)
        )
    }

    /**
     * Aktualisiert die ECU-Prediction und liefert die SX2T-TBI-Auswahl nur,
     * wenn sie aktiv und automatisch gewählt ist.
     */
    private fun automaticSx2tTbiSelection(vehicle: ObdVehicleInfo): Sx2tTbiSessionSelection? {
        val context = context ?: return null
        val identity = vehicle.toEcuIdentificationData()
        val prediction =
            VehicleEcuPredictionEngine.predict(
                context = context,
                vehicle = identity,
                manufacturerLookupResult = DiagnosticSessionStore.getManufacturerLookupResult()
            )
        // The prediction is written to the store before the selection is read back from that same
        // store.
        DiagnosticSessionStore.saveEcuProfilePrediction(prediction)
        // A selection that is inactive or was chosen manually yields null.
        return DiagnosticSessionStore.currentSx2tTbiSessionSelection()
            .takeIf { it.active && it.automatic }
    }

    /**
     * Baut die Grundidentität aus den gelesenen M4C-DID-Werten.
     */
    private fun buildSx2tTbiVehicleInfo(values: List<EcuSpecialValue>): ObdVehicleInfo {
        fun firstValue(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
            values.firstOrNull { it.key.equals(key, ignoreCase = true) }?.value
                ?.trim()?.takeIf { it.isNotBlank() && !it.equals("not available", ignoreCase = true) }
        }.orEmpty()

        val vin = firstValue("m4c_did_f190", "m4c_usb_did_f190")
            .filter(Char::isLetterOrDigit)
            .takeIf { it.length == 17 }
            .orEmpty()
        // Keys are tried in order and the first usable value wins, so F111 is preferred over F181
        // and the list holds at most one entry. The same applies to F202 over F201 below.
        val calIds = listOf(firstValue("m4c_did_f111", "m4c_usb_did_f111", "m4c_did_f181", "m4c_usb_did_f181"))
            .filter(String::isNotBlank)
        val swVersions = listOf(firstValue("m4c_did_f202", "m4c_usb_did_f202", "m4c_did_f201", "m4c_usb_did_f201"))
            .filter(String::isNotBlank)
        return ObdVehicleInfo(
            vin = vin,
            calibrationIds = calIds,
            softwareVersions = swVersions,
            ecuName = firstValue("m4c_did_f110", "m4c_usb_did_f110"),
            rawResponses = values.mapNotNull { it.rawResponse.ifBlank { null } }
        )
    }

    private fun clearDiagnosticCodesWithTransport(transport: DiagnosticTransport): Boolean {
        return try {
            val response = transport.send(
                DiagnosticRequest(
                    command = "04",
                    protocol = preferredTransportProtocol(transport),
                    timeoutMs = 5000L
                )
            ).getOrNull()
            DiagnosticSessionStore.addEvent(
                tr(
                    "DTC löschen über COODIAG USB/J2534 ausgeführt",
                    "DTC clear via COODIAG USB/J2534 executed"
                )
            )
            // The success event is recorded whenever send does not throw. The return value is true
            // only when a non-blank raw response came back, since a failed result becomes null
            // through getOrNull.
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
        val transport = ObdRuntimeSession.diagnosticTransport
        // An open USB/J2534 transport takes precedence, and the ELM adapter is left untouched.
        if (transport != null && transport.isOpen) {
            log.add("SX Special Mode 1 transport: COODIAG USB/J2534; ELM init skipped")
            return
        }
        val session = ObdRuntimeSession.elm327Session ?: return
        if (!session.isConnected) return
        val commands = listOf(
            Elm327Command("ATSP6", "SX 2T TBI CAN 11-bit 500 kbit/s", 3_000L, 0),
            Elm327Command("ATCAF1", "SX 2T TBI ISO-TP CAN auto formatting on", 3_000L, 0),
            Elm327Command("ATH0", "SX 2T TBI headers off", 3_000L, 0),
            Elm327Command("ATSH7E0", "SX 2T TBI physical request header 0x7E0", 3_000L, 0)
        )
        // Commands go out in this order and each raw reply is only logged. A failing command does
        // not stop the remaining ones.
        commands.forEach { command ->
            val response = session.send(command)
            log.add("${command.command} SX INIT RAW: ${sanitizeObdRawText(response.rawResponse)}")
        }
    }

    private fun disconnectedResult(log: MutableList<String>): GenericObdDiagnosticResult {
        log.add(
            tr(
                "Diagnose abgebrochen: OBD Verbindung getrennt.",
                "Diagnosis cancelled: OBD connection disconnected."
            )
        )
        // The same log list is returned in the result, including the cancellation line just added.
        return GenericObdDiagnosticResult(
            success = false,
            readLog = log,
            message = tr(
                "OBD Verbindung während Diagnose getrennt.",
                "OBD connection disconnected during diagnosis."
            )
        )
    }

    private fun String.extractTransportHexBytes(): List<Int> {
        if (isBlank()) {
            return emptyList()
        }

        // Adjacent hex pairs are taken left to right, so "41 0C" gives [65, 12] and an odd run
        // like "7E8" gives only [126].
        return "(?i)[0-9A-F]{2}".toRegex().findAll(this).mapNotNull { match ->
            match.value.toIntOrNull(16)
        }.toList()
    }
}
