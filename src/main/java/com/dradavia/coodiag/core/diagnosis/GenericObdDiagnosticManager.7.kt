package com.dradavia.coodiag.core.diagnosis

import com.dradavia.coodiag.core.ecuprofile.EcuFamilyId
import com.dradavia.coodiag.core.ecuprofile.EcuProfileMatchResult
import com.dradavia.coodiag.core.ecuprofile.EcuVariantId
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSelectionSource
import com.dradavia.coodiag.core.ecuprofile.prediction.Sx2tTbiSessionSelection
import com.dradavia.coodiag.core.elm327.Elm327Command
import com.dradavia.coodiag.core.logging.DiagnosticRawLogger
import com.dradavia.coodiag.core.obd.ObdVehicleInfo
import com.dradavia.coodiag.core.session.DiagnosticSessionStore
import com.dradavia.coodiag.core.session.ObdRuntimeSession
import com.dradavia.coodiag.core.transport.DiagnosticProtocol
import com.dradavia.coodiag.core.transport.DiagnosticRequest
import com.dradavia.coodiag.core.transport.DiagnosticTransport
import java.util.Locale

class GenericObdDiagnosticManager {
    private fun sx2tTbiSpecialMatch(selection: Sx2tTbiSessionSelection): EcuProfileMatchResult {
        val selectionMessage = when (selection.source) {
            Sx2tTbiSelectionSource.MANUAL_SETTINGS ->
                "Manual SX 2T TBI Special Mode 1: Settings profile selected; using Vitesco M4C CAN/UDS 7E0/7E8 and skipping Generic OBD PID discovery"
            Sx2tTbiSelectionSource.AUTO_EXACT_VIN ->
                "Automatic SX 2T TBI Special Mode 1: exact VIN catalog record identifies a supported KTM SX and expects Vitesco M4C over UDS; live F110/F111 confirmation remains mandatory"
            Sx2tTbiSelectionSource.AUTO_MANUFACTURER_AND_CATALOG ->
                "Automatic SX 2T TBI Special Mode 1: KTM manufacturer vehicle plus strong catalog cohort identifies a supported SX and expects Vitesco M4C over UDS; live F110/F111 confirmation remains mandatory"
            Sx2tTbiSelectionSource.NONE ->
                "SX 2T TBI Special Mode 1 requested without a valid selection source"
        }
        return EcuProfileMatchResult(
            familyId = EcuFamilyId.M4C,
            variantId = EcuVariantId.M4C_KTM_SX_2T_TBI,
            familyName = "Vitesco M4C",
            variantName = EcuVariantId.M4C_KTM_SX_2T_TBI.displayName,
            confidence = if (selection.automatic) selection.predictionConfidence.coerceAtLeast(85) else 85,
            confirmedByReportedData = true,
            manualFallback = selection.source == Sx2tTbiSelectionSource.MANUAL_SETTINGS,
            warnings = buildList {
                // The source message goes first, and distinct() keeps the first copy of any reason
                // that repeats it, so order is preserved.
                add(selectionMessage)
                addAll(selection.reasons)
            }.distinct(),
        )
    }

    private fun sx2tTbiUnconfirmedIdentityMatch(
        selection: Sx2tTbiSessionSelection,
        sawUdsD62102Response: Boolean,
        warnings: List<String>,
    ): EcuProfileMatchResult {
        return EcuProfileMatchResult(
            familyId = EcuFamilyId.GENERIC_OBD,
            variantId = EcuVariantId.GENERIC,
            familyName = EcuFamilyId.GENERIC_OBD.displayName,
            variantName = EcuVariantId.GENERIC.displayName,
            confidence = 0,
            confirmedByReportedData = false,
            manualFallback = selection.source == Sx2tTbiSelectionSource.MANUAL_SETTINGS,
            warnings = buildList {
                // Either way this falls back to the generic OBD profile with zero confidence, and
                // only the wording depends on whether any UDS response arrived.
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
     * For example, 12 becomes "0C" and 255 becomes "FF", while 0 and 256 are dropped.
     */
    private fun supportedPidStringsFromVehicleInfo(vehicleInfo: ObdVehicleInfo): Set<String>? {
        // Null means the supported set is unknown, which differs from an empty set meaning none
        // are supported.
        if (!vehicleInfo.supportedPidsKnown) return null
        // Only PIDs 01..FF, as two-digit upper-case hex strings
        return vehicleInfo.supportedPids
            .asSequence()
            .filter { it in 1..255 }
            .map { it.toString(16).padStart(2, '0').uppercase(Locale.US) }
            .toCollection(linkedSetOf())
    }

    private fun vespaOnlyRejectedResult(
        vehicleInfo: ObdVehicleInfo,
        matchResult: EcuProfileMatchResult,
        warnings: MutableList<String>,
    ): GenericObdDiagnosticResult {
        val message = tr(
            "VESPA DIAGNOSTIC TOOL unterstützt ausschließlich Vespa/Piaggio-Fahrzeuge.",
            "VESPA DIAGNOSTIC TOOL supports Vespa/Piaggio vehicles only.",
        )
        // This appends to the caller's list, and the same list instance goes into the result.
        warnings += message
        DiagnosticRawLogger.logAppEvent(
            "VESPA_ONLY_REJECTED",
            message,
            "vin=${vehicleInfo.vin};profile=${matchResult.familyId.stableId}",
        )
        return GenericObdDiagnosticResult(
            usable = false,
            vehicleInfo = vehicleInfo,
            ecuProfileMatchResult = matchResult,
            warnings = warnings,
            sessionBlockSummary = message,
        )
    }

    suspend fun clearDiagnosticCodes(): Boolean {
        // An open transport takes precedence, and its result is returned without trying the ELM327
        // session.
        ObdRuntimeSession.diagnosticTransport?.takeIf { it.isOpen }?.let { return clearDiagnosticCodesWithTransport(it) }
        val sess = ObdRuntimeSession.elm327Session ?: return false
        if (!sess.isConnected) {
            DiagnosticSessionStore.addEvent(tr("DTC löschen fehlgeschlagen: OBD Verbindung getrennt", "DTC clear failed: OBD connection disconnected"))
            return false
        }
        return try {
            val resp = sess.send(Elm327Command("04", "Clear DTC", 4000L, 1))
            // The link can drop during the wait for the reply, so a reply received just before it
            // dropped still counts as failure.
            if (!sess.isConnected) {
                DiagnosticSessionStore.addEvent(tr("DTC löschen abgebrochen: OBD Verbindung getrennt", "DTC clear cancelled: OBD connection disconnected"))
                return false
            }
            DiagnosticSessionStore.addEvent(tr("DTC löschen ausgeführt", "DTC clear executed"))
            // Any non-blank reply to mode 04 counts as success
            resp.rawResponse.isNotBlank()
        } catch (_: Exception) {
            // Any exception from sending is logged as a failed clear and reported as false.
            DiagnosticSessionStore.addEvent(tr("DTC löschen fehlgeschlagen", "DTC clear failed"))
            false
        }
    }

    private fun tr(de: String, en: String): String = if (isEnglish()) en else de

    private fun transportSendText(
        transport: DiagnosticTransport,
        requestText: String,
        protocol: DiagnosticProtocol,
        timeoutMs: Long = 3_000L,
    ): String {
        // A failed send yields an empty string rather than throwing, so it looks the same as an
        // empty reply.
        return transport.send(DiagnosticRequest(requestText, protocol, timeoutMs)).getOrNull()?.rawText.orEmpty()
    }
}
